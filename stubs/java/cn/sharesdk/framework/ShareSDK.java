/*
 * Stand-in for the ShareSDK social-share library (not served by any registry): initSDK has nothing
 * to set up here; sharing goes through the system share sheet (see OnekeyShare).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
