/*
 * Converts dp to whole pixels with the screen density.
 */
package com.brasalia.pay.utils;

import android.content.Context;

public class DensityUtils {

	/** dp转像素，四舍五入 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dp * density + 0.5f);
	}
}
