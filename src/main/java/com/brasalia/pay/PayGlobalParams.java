/*
 * Process-wide holder for an SMS-off flag: createInstance must run before getInstance, which
 * returns null until then, and each call replaces the instance, resetting the flag to false.
 */
package com.brasalia.pay;

import android.content.Context;

public class PayGlobalParams {
	private static PayGlobalParams		instance;
	
	private boolean						smsOff	= false;
	
	private PayGlobalParams() {}
	
	public static void createInstance(Context context) {
		instance = new PayGlobalParams();
	}
	
	public static PayGlobalParams getInstance() {
		return instance;
	}
	
	/*============ getter && setter ============*/
	public boolean isSmsOff() {
		return smsOff;
	}

	public void setSmsOff(boolean smsOff) {
		this.smsOff = smsOff;
	}
	
}
