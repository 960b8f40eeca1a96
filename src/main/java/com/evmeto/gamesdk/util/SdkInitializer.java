/*
 * Fills two static lists, once, with the activity class names and permission strings that
 * SdkValidator compares with the host app's manifest; validate finds nothing to check unless init
 * ran first.
 */
package com.evmeto.gamesdk.util;

import com.evmeto.gamesdk.AuthProxyActivity;
import com.evmeto.gamesdk.h5.ui.H5Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 接入检查要求的清单：SDK的Activity和权限
 */
public class SdkInitializer {

    static final List<String> ACTIVITIES = new ArrayList<String>();
    static final List<String> PERMISSIONS = new ArrayList<String>();

    public static synchronized void init() {
        // A non-empty activity list marks init as done, so repeat calls add no duplicates;
        // synchronized keeps two threads from both passing this check.
        if (!ACTIVITIES.isEmpty()) {
            return;
        }
        ACTIVITIES.add(AuthProxyActivity.class.getName());
        ACTIVITIES.add(H5Activity.class.getName());
        PERMISSIONS.add("android.permission.INTERNET");
        PERMISSIONS.add("android.permission.ACCESS_NETWORK_STATE");
    }
}
