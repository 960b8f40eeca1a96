/*
 * Maps the SIM operator code to a small integer card type by regex.
 */
package com.brasalia.pay.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class UtilHelper {

	/**
	 * 由SIM卡运营商得到卡类型：0 无卡(或非国内运营商)，1 移动，2 联通，3 电信
	 */
	public static int getMobileCardType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getSimOperator();
		// Strings that match none of the three patterns, including an empty operator string, also
		// end at 0.
		if (operator == null) {
			return 0;
		}
		// Patterns are tried in order and must match the whole string, e.g. "46002" returns 1,
		// "46001" returns 2 and "46011" returns 3.
		if (operator.matches("4600[0247]|46008")) {
			return 1;
		}
		if (operator.matches("4600[169]")) {
			return 2;
		}
		if (operator.matches("4600[35]|46011")) {
			return 3;
		}
		return 0;
	}
}
