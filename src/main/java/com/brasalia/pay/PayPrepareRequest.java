/*
 * Gates a payment on having pay ways. If PayWayProvider already lists some, onPrepared fires at
 * once. Otherwise the request joins PayRequestManager.payInit, and onPrepared fires on the main
 * thread once that init finishes, whether or not it succeeded.
 */
package com.brasalia.pay;

import android.content.Context;

import com.brasalia.pay.provider.PayWayProvider;

/**
 * 支付前的准备：支付方式还没有时先做支付初始化(正在初始化时等它完成)，之后通知onPrepared
 */
public class PayPrepareRequest {

	private Context mContext;

	public interface OnPreparedListener {
		void onPrepared();
	}

	public PayPrepareRequest(Context context) {
		mContext = context;
	}

	public void request(final PayParams pp, final OnPreparedListener listener) {
		if (!PayWayProvider.getInstance(mContext).getPayWayList().isEmpty()) {
			listener.onPrepared();
			return;
		}
		PayRequestManager.getInstance().payInit(new PayRequestManager.OnPayInitCompleteListener() {
			@Override
			public void onPayInitComplete(Result result) {
				if (result.getCode() == PayRequestManager.INIT_SUCCESS) {
					// On success the plist string is rebuilt from the freshly filled table and
					// copied onto pp before continuing.
					PayManager.initPlistString();
					pp.setPlist(PayManager.getPlistString());
				}
				// Also reached on failure, so the listener must check the pay ways itself.
				listener.onPrepared();
			}
		});
	}
}
