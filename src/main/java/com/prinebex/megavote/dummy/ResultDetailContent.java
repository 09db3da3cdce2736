/*
 * Keeps vote-result rows in static stores for type 3 (normal) and type 4 (live). Each type has an
 * insertion-ordered list, a map by id and the highest vote count. addItem and clear ignore any
 * other type.
 */
package com.prinebex.megavote.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// viewType: 3 = result normal, 4 = result live
public class ResultDetailContent {
	
	// Item
	public static class ResultDetailItem {
		public final int id;
		public final String name;
		public final int countNum;	// 得票數

		public ResultDetailItem(int id, String name, int num)
		{
			this.id = id;
			this.name = name;
			this.countNum = num;
		}
	}
	
	public static final List<ResultDetailItem> ITEMS = new ArrayList<ResultDetailItem>();
	public static final List<ResultDetailItem> ITEMS_LIVE = new ArrayList<ResultDetailItem>();
	
	public static final Map<Integer, ResultDetailItem> ITEM_MAP = new HashMap<Integer, ResultDetailItem>();
	public static final Map<Integer, ResultDetailItem> ITEM_LIVE_MAP = new HashMap<Integer, ResultDetailItem>();
	
	/**
	 * Each maximum starts at 0 and only grows in addItem until clear resets it; for example,
	 * counts of 12 and then 30 leave 30.
	 */
	public static int MAX_NORMAL = 0, MAX_LIVE = 0;
	
	public static void addItem(int viewType, ResultDetailItem i)
	{
		switch (viewType) {
		case 3:
			ITEMS.add(i);
			ITEM_MAP.put(i.id, i);
			if (i.countNum > MAX_NORMAL) MAX_NORMAL = i.countNum;
			break;
		case 4:
			ITEMS_LIVE.add(i);
			ITEM_LIVE_MAP.put(i.id, i);
			if (i.countNum > MAX_LIVE) MAX_LIVE = i.countNum;
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unused")
	private ResultDetailItem getItem(int viewType, int id)
	{
		ResultDetailItem finalItem = null;
		
		switch (viewType) {
		case 3:
			finalItem = ITEM_MAP.get(id);
			break;
		case 4:
			finalItem = ITEM_LIVE_MAP.get(id);
			break;
		default:
			break;
		}
		
		return finalItem;
	}
	
	// 清除選項
	public static void clear(int viewtype)
	{
		// Clears the list, the map and the maximum together, so a later addItem starts from empty.
		switch (viewtype) {
		case 3:
			ITEMS.clear();
			ITEM_MAP.clear();
			MAX_NORMAL = 0;
			break;
		case 4:
			ITEMS_LIVE.clear();
			ITEM_LIVE_MAP.clear();
			MAX_LIVE = 0;
			break;
		default:
			break;
		}
	}
	
	public static void clear()
	{
		clear(3);
		clear(4);
	}
	
	
}
