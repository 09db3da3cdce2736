/*
 * Keeps ballot options in static per-type stores, with type 1 for normal and 2 for live. Each type
 * has a list in insertion order, a map by id and the highest vote count seen. The UI sets
 * isChecked on items, and getCheckedString and getItemCheckedCount scan the list to collect the
 * chosen ones. clear(type) empties a type's list, map and maximum together so they stay in step.
 */
package com.prinebex.megavote.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

// viewtype: 1 = normal, 2 = live
public class BallotContent {

	// Item
	public static class BallotItem {
		public final int id;
		public final String caption;
		public final int countNum;	// 得票數
		public boolean isChecked;	// 是否被選取 (使用者介面)

		public BallotItem(int id, String caption, int num)
		{
			this.id = id;
			this.caption = caption;
			this.countNum = num;
			this.isChecked = false;
		}
	}
	
	public static final List<BallotItem> ITEMS = new ArrayList<BallotItem>();
	public static final List<BallotItem> ITEMS_LIVE = new ArrayList<BallotItem>();
	
	public static final Map<Integer, BallotItem> ITEM_MAP = new HashMap<Integer, BallotItem>();
	public static final Map<Integer, BallotItem> ITEM_LIVE_MAP = new HashMap<Integer, BallotItem>();
	
	/**
	 * Highest countNum added since the last clear. It starts at 0, so counts of 3, 7 and 5 leave
	 * it at 7, and negative counts never raise it.
	 */
	public static int MAX_NORMAL = 0;
	public static int MAX_LIVE = 0;
	
	/**
	 * Unlike addItem with type 2, this leaves MAX_LIVE unchanged.
	 */
	public static void addLiveItem(BallotItem i)
	{
		ITEMS_LIVE.add(i);
		ITEM_LIVE_MAP.put(i.id, i);
	}
	
	/**
	 * Other types are ignored. A repeated id adds a second list entry, while the map keeps only
	 * the later item.
	 */
	public static void addItem(int viewtype, BallotItem i)
	{
		switch (viewtype) {
		case 1:
			ITEMS.add(i);
			ITEM_MAP.put(i.id, i);
			if (i.countNum > MAX_NORMAL) MAX_NORMAL = i.countNum;
			break;
		case 2:
			ITEMS_LIVE.add(i);
			ITEM_LIVE_MAP.put(i.id, i);
			if (i.countNum > MAX_LIVE) MAX_LIVE = i.countNum;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null for types other than 1 and 2, so the public scanners below must be called with
	 * 1 or 2.
	 */
	private static List<BallotItem> getItems(int viewtype)
	{
		List<BallotItem> finalList = null;
		
		switch (viewtype) {
		case 1:
			finalList = ITEMS;
			break;
		case 2:
			finalList = ITEMS_LIVE;
			break;
		default:
			break;
		}
		
		return finalList;
	}
	
	private static BallotItem getItem(int viewtype, int itemId)
	{
		BallotItem finalItem = null;
		
		// Any type other than 1 reads the live map.
		if (viewtype == 1) {
			finalItem = ITEM_MAP.get(itemId);
		} else {
			finalItem = ITEM_LIVE_MAP.get(itemId);
		}
		
		return finalItem;
	}
	
	public static JSONArray getCheckedString(int viewtype)
	{
		List<BallotItem> finalList = getItems(viewtype);
		
		JSONArray jaChecked = new JSONArray();
		
		for (int i = 0; i < finalList.size(); i++) {
			BallotItem item = finalList.get(i);
			if (item.isChecked == true) {
				// Ids are added in list order; for example, checked items 4 and 9 give [4,9].
				jaChecked.put(item.id);
			}
		}
		
		return jaChecked;
	}

	// 取得已選取項目總數
	public static int getItemCheckedCount(int viewtype)
	{
		int counter = 0;
		List<BallotItem> finalList = getItems(viewtype);
		
		for (int i = 0; i < finalList.size(); i++) {
			BallotItem item = finalList.get(i);
			if (item.isChecked == true) {
				counter++;
			}
		}
		
		return counter;
	}
	
	// 清除所有已選取的項目
	public static void clearCheck(int viewtype)
	{
		List<BallotItem> finalList = getItems(viewtype);
		
		for (int i = 0; i < finalList.size(); i++) {
			BallotItem item = finalList.get(i);
			item.isChecked = false;
		}
	}
	
	// 清除選項
	public static void clear(int viewtype)
	{
		switch (viewtype) {
		case 1:
			ITEMS.clear();
			ITEM_MAP.clear();
			MAX_NORMAL = 0;
			break;
		case 2:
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
		clear(1);
		clear(2);
	}
}
