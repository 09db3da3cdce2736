/*
 * Keeps subject lists for four types (1 normal, 2 live, 3 result normal, 4 result live). Each type
 * has a list in insertion order, a map keyed by the String id and a page counter. addPage
 * increments a type's counter and getPage reads it; only the clear methods reset it. Unknown types
 * are ignored by addItem, addPage and getPage, but clear(type) treats them as a request to clear
 * everything.
 */
package com.prinebex.megavote.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// type: 1 = normal, 2 = live, 3 = result normal, 4 = result live
public class SubjectContent {

	/*
	 * Item
	 */
	public static class SubjectItem {
		public final String id;
		public final String date;
		public final String content;
		public final String img;
		public final boolean enable;

		public SubjectItem(String id, String date, String content, String img, boolean enable) {
			this.id = id;
			this.date = date;
			this.content = content;
			this.img = img;
			this.enable = enable;
		}
	}

	public static final List<SubjectItem> ITEMS = new ArrayList<SubjectItem>();
	public static final List<SubjectItem> ITEMS_LIVE = new ArrayList<SubjectItem>();

	public static final List<SubjectItem> RESULTS = new ArrayList<SubjectItem>();
	public static final List<SubjectItem> RESULTS_LIVE = new ArrayList<SubjectItem>();

	public static final Map<String, SubjectItem> ITEM_MAP = new HashMap<String, SubjectItem>();
	public static final Map<String, SubjectItem> ITEM_LIVE_MAP = new HashMap<String, SubjectItem>();

	public static final Map<String, SubjectItem> RESULTS_MAP = new HashMap<String, SubjectItem>();
	public static final Map<String, SubjectItem> RESULTS_LIVE_MAP = new HashMap<String, SubjectItem>();

	/**
	 * Page counters start at 0; for example, two addPage(1) calls make getPage(1) return 2 until
	 * clear(1) or clear() resets it.
	 */
	private static int mPageNormal = 0, mPageLive = 0;
	private static int mPageResultNormal = 0, mPageResultLive = 0;

	public static void addItem(int type, SubjectItem i) {
		switch (type) {
		case 1:
			ITEMS.add(i);
			// A repeated id adds a second list entry, while the map keeps the newer item.
			ITEM_MAP.put(i.id, i);
			break;
		case 2:
			ITEMS_LIVE.add(i);
			ITEM_LIVE_MAP.put(i.id, i);
			break;
		case 3:
			RESULTS.add(i);
			RESULTS_MAP.put(i.id, i);
			break;
		case 4:
			RESULTS_LIVE.add(i);
			RESULTS_LIVE_MAP.put(i.id, i);
			break;
		default:
			break;
		}
	}

	/**
	 * Empties every list and map and resets all four page counters.
	 */
	public static void clear() {
		ITEMS.clear();
		ITEMS_LIVE.clear();
		RESULTS.clear();
		RESULTS_LIVE.clear();
		ITEM_MAP.clear();
		ITEM_LIVE_MAP.clear();
		RESULTS_MAP.clear();
		RESULTS_LIVE_MAP.clear();

		mPageNormal = 0;
		mPageLive = 0;
		mPageResultNormal = 0;
		mPageResultLive = 0;
	}

	public static void clear(int type) {
		switch (type) {
		case 1:
			ITEMS.clear();
			ITEM_MAP.clear();
			mPageNormal = 0;
			break;

		case 2:
			ITEMS_LIVE.clear();
			ITEM_LIVE_MAP.clear();
			mPageLive = 0;
			break;
		case 3:
			RESULTS.clear();
			RESULTS_MAP.clear();
			mPageResultNormal = 0;
			break;
		case 4:
			RESULTS_LIVE.clear();
			RESULTS_LIVE_MAP.clear();
			mPageResultLive = 0;
			break;
		default:
			// An unrecognized type clears all four types and every page counter, rather than
			// nothing.
			SubjectContent.clear();
			break;
		}
	}

	public static int getPage(int type) {
		int page = 0;
		switch (type) {
		case 2:
			page = mPageLive;
			break;
		case 1:
			page = mPageNormal;
			break;
		case 3:
			page = mPageResultNormal;
			break;
		case 4:
			page = mPageResultLive;
			break;
		// Unknown types report page 0.
		default:
			break;
		}

		return page;
	}
	
	
	public static void addPage(int type)
	{
		switch (type) {
		case 2:
			mPageLive++;
			break;
		case 1:
			mPageNormal++;
			break;
		case 3:
			mPageResultNormal++;
			break;
		case 4:
			mPageResultLive++;
			break;
		default:
			break;
		}
	}
	
}
