/*
 * Shared base for the payment dialogs, adding one optional back-key hook.
 */
package com.brasalia.pay.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 支付对话框基类：返回键先通知设置的监听，再按Dialog的方式关闭
 */
public class BaseDialog extends Dialog {

	private View.OnClickListener mOnBackPressed;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setOnBackPressed(View.OnClickListener listener) {
		mOnBackPressed = listener;
	}

	@Override
	public void onBackPressed() {
		if (mOnBackPressed != null) {
			// The listener receives null as its view, so it must not use that argument.
			mOnBackPressed.onClick(null);
		}
		super.onBackPressed();
	}
}
