/*
 * Lazy singleton; synchronized so concurrent first calls create only one instance. init stores the
 * context, which is null until init is called.
 */
package org.cocos2dx.util;

import android.content.Context;

/**
 * 短信发送：保存发送短信所用的上下文
 */
public class SmsSender {
	private static SmsSender sInstance;
	Context mContext;

	public static synchronized SmsSender instance() {
		if (sInstance == null) {
			sInstance = new SmsSender();
		}
		return sInstance;
	}

	public void init(Context context) {
		mContext = context;
	}
}
