/*
 * Lets the user pick a payment channel (SMS, Alipay, WeChat) for one goods item, or cancel.
 * onCreate fills the title, prompt and price, shows only the channel rows enabled by
 * PayUtils.getPayEnters for the item's adjusted pay ways, and draws corner badges from the item's
 * subscripts. Each channel has its own listener slot set by a setter; the shared onClick maps the
 * clicked view to a slot, dismisses, then calls that listener if it is set.
 */
package com.brasalia.pay.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalia.pay.PayUtils;
import com.brasalia.pay.R;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.SubScript;
import com.brasalia.pay.utils.ViewHelper;

import java.text.DecimalFormat;

/**
 * 多种支付方式的选择框：短信、支付宝、微信入口由PayUtils.getPayEnters决定，支付宝、微信带角标
 */
public class SelectPayDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * Kept because PayUtils.getPayEnters and setPayCorner need a Context.
	 */
	private Context mContext;
	private GoodsItem goodsItem;
	private String title;
	private String desc;
	/**
	 * Passed to goodsItem.getAdjustPayWays, so it changes which channels are enabled.
	 */
	private boolean isFastBuy;

	private View.OnClickListener mAliPayBtnCallBack;
	private View.OnClickListener mSMSPayBtnCallBack;
	private View.OnClickListener mWXPayBtnCallBack;
	/**
	 * Any of these four may be null; a click on its button then only dismisses.
	 */
	private View.OnClickListener mCancelBtnCallBack;

	public SelectPayDialog(Context context, GoodsItem goodsItem, String title, String desc, boolean isFastBuy) {
		super(context, R.style.dialog);
		mContext = context;
		this.goodsItem = goodsItem;
		this.title = title;
		this.desc = desc;
		this.isFastBuy = isFastBuy;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty or null title or desc falls back to the item's goodsName or goodsDescrip, and
		// the price is pointValue divided by 100 formatted with "###.##" plus the yuan sign, e.g.
		// 600 shows "6", 150 shows "1.5" and 199 shows "1.99".
		setContentView(R.layout.mypay_select_pay_dialog);
		// 没有标题、描述时显示商品名和商品描述
		((TextView) findViewById(R.id.tvTitle)).setText(TextUtils.isEmpty(title) ? goodsItem.goodsName : title);
		((TextView) findViewById(R.id.tv_buy_prompt)).setText(TextUtils.isEmpty(desc) ? goodsItem.goodsDescrip : desc);
		((TextView) findViewById(R.id.tv_buy_price)).setText(new DecimalFormat("###.##").format(goodsItem.pointValue / 100.0) + "元");

		Button btnAli = (Button) findViewById(R.id.btn_ali_Pay);
		Button btnWX = (Button) findViewById(R.id.btn_Weixin_buy);
		ImageView ivAliCorner = (ImageView) findViewById(R.id.ali_pay_corner_mark_id);
		ImageView ivWXCorner = (ImageView) findViewById(R.id.weixin_pay_corner_mark_id);
		btnAli.setOnClickListener(this);
		btnWX.setOnClickListener(this);
		findViewById(R.id.btn_SMS_buy).setOnClickListener(this);
		findViewById(R.id.iv_cancel).setOnClickListener(this);

		// 入口顺序：短信、支付宝、微信
		boolean[] enters = PayUtils.getPayEnters(mContext, goodsItem.getAdjustPayWays(isFastBuy));
		// Indices 0, 1 and 2 of enters are read as SMS, Alipay and WeChat; a false entry uses GONE
		// so the row takes no space.
		findViewById(R.id.rl_SMS_pay).setVisibility(enters[0] ? View.VISIBLE : View.GONE);
		findViewById(R.id.rl_ali_pay).setVisibility(enters[1] ? View.VISIBLE : View.GONE);
		findViewById(R.id.rl_Weixin_pay).setVisibility(enters[2] ? View.VISIBLE : View.GONE);

		// A subscript whose payway.payType is 1 badges the Alipay button, one whose payType is 147
		// badges the WeChat button, and any other payType is ignored.
		for (SubScript subScript : goodsItem.getSubScripts()) {
			if (subScript.payway.payType == 1) {
				PayUtils.setPayCorner(mContext, btnAli, ivAliCorner, subScript, goodsItem.pointValue);
			} else if (subScript.payway.payType == 147) {
				PayUtils.setPayCorner(mContext, btnWX, ivWXCorner, subScript, goodsItem.pointValue);
			}
		}
	}

	public void setAliPayBtnCallBack(View.OnClickListener callBack) {
		mAliPayBtnCallBack = callBack;
	}

	public void setSMSPayBtnCallBack(View.OnClickListener callBack) {
		mSMSPayBtnCallBack = callBack;
	}

	public void setWXPayBtnCallBack(View.OnClickListener callBack) {
		mWXPayBtnCallBack = callBack;
	}

	public void setCancelBtnCallBack(View.OnClickListener callBack) {
		mCancelBtnCallBack = callBack;
	}

	@Override
	public void onClick(View v) {
		ViewHelper.getInstance().playKeyClick();
		int id = v.getId();
		View.OnClickListener callBack;
		if (id == R.id.btn_ali_Pay) {
			callBack = mAliPayBtnCallBack;
		} else if (id == R.id.btn_Weixin_buy) {
			callBack = mWXPayBtnCallBack;
		} else if (id == R.id.btn_SMS_buy) {
			callBack = mSMSPayBtnCallBack;
		} else {
			// Every id other than the three pay buttons, which in this layout is only iv_cancel,
			// falls through to the cancel listener.
			callBack = mCancelBtnCallBack;
		}
		// Dismissing comes before the listener so the listener runs with this dialog already
		// closed.
		dismiss();
		if (callBack != null) {
			callBack.onClick(v);
		}
	}
}
