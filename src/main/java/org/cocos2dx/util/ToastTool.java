/*
 * Singleton that posts each toast to the main looper, so the engine's own threads can show toasts.
 * GameUtilJni.mContext is read when the toast runs and must be set by then.
 */
package org.cocos2dx.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 在主线程弹出提示（引擎从自己的线程调用）
 */
public class ToastTool {
	private static ToastTool sInstance;
	/**
	 * Bound to the main looper whichever thread first creates the instance.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized ToastTool instance() {
		if (sInstance == null) {
			sInstance = new ToastTool();
		}
		return sInstance;
	}

	public void sendMsg(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GameUtilJni.mContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
