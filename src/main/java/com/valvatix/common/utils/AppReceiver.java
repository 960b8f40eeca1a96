/*
 * Forwards a broadcast's data string to GameUtilJni.installMsg, but only when the intent is
 * non-null and GameUtilJni.isBackground() reports false.
 */
package com.valvatix.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.cocos2dx.util.GameUtilJni;

public class AppReceiver extends BroadcastReceiver {
    private static final int PACKAGE_NAME_START_INDEX = 8;

    @Override
public void onReceive(Context context, Intent intent) {
	Log.e("AppReceiver....", "AppReceiver...enter");
	 if (intent == null) {  
            return ;  
        } else if (GameUtilJni.isBackground()) {// 在后台  
            Log.e("AppReceiver....", "GameUtilJni.isBackground...true");
            return;  
        }  
        // A data-less intent is ignored, so installMsg never receives null.
        String dataString = intent.getDataString();  
		if (dataString != null) {
		 Log.e("AppReceiver....", "AppReceiver..."+dataString);
		     GameUtilJni.installMsg(dataString);
		}
    }  
}
