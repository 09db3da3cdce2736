/*
 * Holds the messages in memory as a list and an id map, kept in step by addItem, remove and clear.
 */
package com.prinebex.megavote.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgContent {

	// Item
	public static class MsgItem {
		public final int id;
		public final String title;
		public final String content;
		public final String time;

		public MsgItem(int id, String title, String content, String time)
		{
			this.id = id;
			this.title = title;
			this.content = content;
			this.time = time;
		}
	}

	/**
	 * The list keeps the server's order; the map finds an item by id.
	 */
	public static final List<MsgItem> ITEMS = new ArrayList<MsgItem>();
	public static final Map<Integer, MsgItem> ITEM_MAP = new HashMap<Integer, MsgItem>();

	/**
	 * Adding an id twice lists both items but maps only the latest, so remove of that id takes out
	 * only the latest.
	 */
	public static void addItem(MsgItem i)
	{
		ITEMS.add(i);
		ITEM_MAP.put(i.id, i);
	}

	public static void remove(int id)
	{
		MsgItem item = ITEM_MAP.remove(id);
		if (item != null) {
			ITEMS.remove(item);
		}
	}

	public static void clear()
	{
		ITEMS.clear();
		ITEM_MAP.clear();
	}
}
