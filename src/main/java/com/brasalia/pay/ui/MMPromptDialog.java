/*
 * Shows a single-button prompt with a text, an optional image chosen by the type, and a custom
 * button label. The caller builds it and may register a confirm listener with the setter before or
 * after showing it, because the listener is read only when the button is clicked. A click plays
 * the key sound, dismisses the dialog, then runs the listener if one is set.
 */
package com.brasalia.pay.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalia.pay.PayParams;
import com.brasalia.pay.R;
import com.brasalia.pay.utils.ViewHelper;

/**
 * 美女提示框：type选美女表情(PayParams.UI_MM_BG_*)，一个按钮
 */
public class MMPromptDialog extends BaseDialog {

	/**
	 * Message, button label and image type are kept from the constructor and applied in onCreate,
	 * so they must be set before the dialog is first shown.
	 */
	private CharSequence mText;
	private String mBtnText;
	private int mType;
	/**
	 * Null until set; a click with no listener only dismisses.
	 */
	private View.OnClickListener mConfirmBtnCallBack;

	public MMPromptDialog(Context context, CharSequence text, String btnText, int type) {
		super(context, R.style.dialog);
		mText = text;
		mBtnText = btnText;
		mType = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypay_prompt_dialog);
		// getUiGirlResId returns -1 when the type has no image, and that case hides the ImageView
		// instead of setting a resource.
		int girlId = PayParams.getUiGirlResId(mType);
		ImageView ivGirl = (ImageView) findViewById(R.id.mm_img);
		if (girlId == -1) {
			ivGirl.setVisibility(View.GONE);
		} else {
			ivGirl.setImageResource(girlId);
		}
		((TextView) findViewById(R.id.tvMsg)).setText(mText);
		Button btn = (Button) findViewById(R.id.btnConfir);
		btn.setText(mBtnText);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHelper.getInstance().playKeyClick();
				// The dialog is dismissed before the listener runs, so the listener sees it
				// already closed.
				dismiss();
				if (mConfirmBtnCallBack != null) {
					mConfirmBtnCallBack.onClick(v);
				}
			}
		});
	}

	public void setConfirmBtnCallBack(View.OnClickListener callBack) {
		mConfirmBtnCallBack = callBack;
	}
}
