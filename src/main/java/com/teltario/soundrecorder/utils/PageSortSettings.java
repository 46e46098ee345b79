/*
 * Static helpers that create file-sort comparators and remember the last sort type requested. They
 * also read and write one integer per page in preferences, under a key chosen from the page index.
 */
package com.teltario.soundrecorder.utils;

import android.content.Context;

import com.teltario.soundrecorder.utils.common.PrefsUtil;

import java.util.Comparator;

public final class PageSortSettings {

	private static int currentSort = 0;

	public PageSortSettings() {
	}

	/**
	 * Records sortType before returning, so getCurrentSort reports the type of the most recently
	 * created comparator.
	 */
	public static Comparator createComparator(int sortType) {
		currentSort = sortType;
		return new FileSortComparator(sortType);
	}

	/**
	 * Page 0 and any unknown index share the PAGE_SDCARD key, and pages 1 and 2 have their own
	 * keys. A value that was never stored reads as 0.
	 */
	public static int getPageValue(Context context, int page) {
		String str;
		switch (page) {
		default:
			str = "PAGE_SDCARD";
			break;
		case 0:
			str = "PAGE_SDCARD";
			break;
		case 1:
			str = "PAGE_CALLRECORDING_DIR";
			break;
		case 2:
			str = "PAGE_MESSAGRECORDING_DIR";
			break;
		}

		// getInstance(context) runs first, with its result unused, before the static getInt is
		// read.
		PrefsUtil.getInstance(context);
		return PrefsUtil.getInt(str, 0);
	}

	public static void setPageValue(Context context, int page, int value) {
		String str;
		switch (page) {
		default:
			str = "PAGE_SDCARD";
			break;
		case 0:
			str = "PAGE_SDCARD";
			break;
		case 1:
			str = "PAGE_CALLRECORDING_DIR";
			break;
		case 2:
			str = "PAGE_MESSAGRECORDING_DIR";
			break;
		}
		PrefsUtil.getInstance(context);
		PrefsUtil.putInt(str, value);
	}

	public static int getCurrentSort() {
		return currentSort;
	}

	public static final int[] pageTitleIds = {2131362134, 2131362135, 2131362136};
}
