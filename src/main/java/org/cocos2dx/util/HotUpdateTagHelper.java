/*
 * Stores the tag under hot_tag in the private hot_update preferences. commit writes synchronously,
 * and GameUtilJni.mContext must be set first.
 */
package org.cocos2dx.util;

import android.content.Context;

/**
 * 保存引擎传来的热更新标记
 */
public class HotUpdateTagHelper {
	public static final String PREFS_NAME = "hot_update";
	public static final String KEY_HOT_TAG = "hot_tag";

	public static void saveStoreHot(String tag) {
		GameUtilJni.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_HOT_TAG, tag).commit();
	}
}
