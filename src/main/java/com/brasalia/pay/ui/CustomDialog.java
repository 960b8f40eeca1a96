/*
 * Prompt dialog with a message and confirm and cancel buttons; the text is captured at
 * construction and applied in onCreate. Either button plays the key-click sound, dismisses the
 * dialog and only then runs the matching callback, so any dialog the callback opens appears after
 * this one has closed.
 */
package com.brasalia.pay.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brasalia.pay.R;
import com.brasalia.pay.utils.ViewHelper;

/**
 * 带确认、取消两个按钮的提示框
 */
public class CustomDialog extends BaseDialog implements View.OnClickListener {

	private CharSequence mText;
	private View.OnClickListener mConfirmCallBack;
	private View.OnClickListener mCancelCallBack;

	/**
	 * @param cancelable 为false时返回键不关闭，用户须点确认或取消
	 */
	public CustomDialog(Context context, CharSequence text, boolean cancelable) {
		super(context, R.style.dialog);
		mText = text;
		setCancelable(cancelable);
		// Touching outside never closes the dialog, whatever cancelable is set to.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypay_pay_prompt_dialog);
		((TextView) findViewById(R.id.tvMsg)).setText(mText);
		findViewById(R.id.btnConfir).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	public void setConfirmCallBack(View.OnClickListener callBack) {
		mConfirmCallBack = callBack;
	}

	public void setCancelCallBack(View.OnClickListener callBack) {
		mCancelCallBack = callBack;
	}

	@Override
	public void onClick(View v) {
		ViewHelper.getInstance().playKeyClick();
		dismiss();
		// Any clicked view other than the confirm button is treated as cancel; when no callback is
		// set, the button only closes the dialog.
		View.OnClickListener callBack = v.getId() == R.id.btnConfir ? mConfirmCallBack : mCancelCallBack;
		if (callBack != null) {
			callBack.onClick(v);
		}
	}
}
