/*
 * The file name is the part after the last slash: "a/b/c.png" gives "c.png", a url with no slash
 * is used whole, and a query string stays in the name.
 */
package org.cocos2dx.util;

import android.graphics.Bitmap;

import cn.sharesdk.demo.WebShare;

import com.valvatix.game.BaseActivity;

/**
 * 下载图片到分享目录（WebShare.getIconDir），文件名取url的最后一段
 */
public class BitmapUtil {
	public static Bitmap getBitmap(String url, BaseActivity activity) {
		String fileName = url.substring(url.lastIndexOf('/') + 1);
		return new WebShare(activity).LoadImage(url, fileName);
	}
}
