package com.brasalia.pay;

import android.content.Context;

/**
 * Default no-op implementations that PayUtils overrides.
 */
public class PayUtilsSuper  {
	
	
	/**
	 * 产生支付结果回调对话框
	 * @param mContext
	 * @param res
	 * @param pp
	 */	
	public void showOrderResultDialog(final Context mContext, Result res, PayParamsSuper pp) {

	}
	
	
	
	/**
	 * 处理订单取消的时候是否进行换方式支付
	 * @param mContext
	 * @param pp
	 */
	public void handleUserCancelOrderWithChangeWay(Context mContext,PayParamsSuper pp) {
		// -1 stands for "no code given" and is forwarded to the three-argument form.
		handleUserCancelOrderWithChangeWay(mContext, pp,-1);
	}
	
	/**
	 * 处理订单取消的时候是否进行换方式支付<br/>
	 * 
	 * @param mContext
	 * @param pp
	 */
	public void handleUserCancelOrderWithChangeWay(final Context mContext,final PayParamsSuper pp,int resultCode){

	}
	
}
