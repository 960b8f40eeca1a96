/*
 * Full-screen dialog that inflates one pay button for each button in the gift content, and
 * dismisses itself when the close view is tapped. A pay click stores the chosen index on the
 * content, passes gcp and the index to the listener, reports action 4 and then dismisses.
 */
package com.brasalia.pay.gift;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brasalia.pay.R;
import com.brasalia.pay.ui.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 关闭礼包框后的支付选择框：按礼包内容的按钮逐个列出，点击即按该按钮支付
 */
public class GiftSelectPayDialog extends BaseDialog {

	private Context context;
	private GiftContentParams gcp;
	private GiftDialogContent gdc;
	private List<Button> payBtns = new ArrayList<Button>();
	private View ivClose;

	public GiftSelectPayDialog(Context context, GiftContentParams gcp) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.context = context;
		this.gcp = gcp;
		// The content is read once, at construction, so reqContent must already have filled it; a
		// later replacement on gcp is not seen here.
		gdc = gcp.getResponse().getContent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypay_gift_pay_select_dialog);
		setCanceledOnTouchOutside(false);
		ivClose = findViewById(R.id.ivClose);
		ViewGroup layMultiBtn = (ViewGroup) findViewById(R.id.layMultiBtn);
		for (int i = 0; i < gdc.getBtns().size(); i++) {
			// Inflated with attachToRoot false and then added explicitly, so the returned view is
			// the button layout itself and not the parent.
			View layPayBtn = LayoutInflater.from(context).inflate(R.layout.mypay_gift_pay_button, layMultiBtn, false);
			layMultiBtn.addView(layPayBtn);
			Button button = (Button) layPayBtn.findViewById(R.id.btnPay);
			button.setText(gdc.getBtns().get(i).getText());
			// Index i in payBtns matches index i in gdc.getBtns(), which the click handler relies
			// on.
			payBtns.add(button);
		}
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * show()之后调用：按钮在onCreate中生成
	 */
	public void setOnPayClickListener(final GiftDialog.OnPayClickListener onPayClickListener) {
		// Called before onCreate, payBtns is still empty and no click is wired.
		for (int i = 0; i < payBtns.size(); i++) {
			final int index = i;
			payBtns.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is stored before the listener runs, so the listener can read the
					// chosen button from gdc.
					gdc.setCurBtnIndex(index);
					onPayClickListener.onClick(gcp, index);
					GiftRequestManager.getInstance().recordAction(gcp, 4);
					dismiss();
				}
			});
		}
	}
}
