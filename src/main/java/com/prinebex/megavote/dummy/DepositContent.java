/*
 * Stores purchasable point packages in a static list that keeps insertion order and a map keyed by
 * id; clear empties both together.
 */
package com.prinebex.megavote.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepositContent {
	// Item
	public static class DepositItem {
		public final int id;				// ID
		public final int points;			// 點數
		public final int price;				// 價格

		public DepositItem(int id, int points, int price)
		{
			this.id = id;
			this.points = points;
			this.price = price;
		}
	}
	
	public static final List<DepositItem> ITEMS = new ArrayList<DepositItem>();
	public static final Map<Integer, DepositItem> ITEM_MAP = new HashMap<Integer, DepositItem>();
	
	public static void addItem(DepositItem i)
	{
		ITEMS.add(i);
		ITEM_MAP.put(i.id, i);
	}
	
	private static List<DepositItem> getItems()
	{
		return ITEMS;
	}
	
	/**
	 * Returns null when no item has that id; with a repeated id, the later addItem wins.
	 */
	public static DepositItem getItem(int itemId)
	{
		return ITEM_MAP.get(itemId);
	}
	
	public static void clear()
	{
		ITEMS.clear();
		ITEM_MAP.clear();
	}

}
