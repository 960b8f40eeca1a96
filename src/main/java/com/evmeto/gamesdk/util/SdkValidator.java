/*
 * Checks the host app's manifest against SdkInitializer's lists. It returns either a fixed success
 * text or one line per missing activity or permission. It reads the lists directly, so
 * SdkInitializer.init must already have run.
 */
package com.evmeto.gamesdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * 检查游戏的接入：清单里的Activity和权限
 */
public class SdkValidator {

    public static String validate(Activity activity) {
        StringBuilder sb = new StringBuilder();
        PackageManager pm = activity.getPackageManager();
        for (String name : SdkInitializer.ACTIVITIES) {
            try {
                // The lookup only tests that the activity exists; the not-found exception is what
                // marks a missing declaration.
                pm.getActivityInfo(new ComponentName(activity.getPackageName(), name), 0);
            } catch (PackageManager.NameNotFoundException e) {
                sb.append("AndroidManifest缺少Activity: ").append(name).append('\n');
            }
        }
        List<String> requestedPermissions;
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions has a null array, which is treated as an empty
            // list, so every required permission is reported missing.
            requestedPermissions = info.requestedPermissions == null ? Arrays.<String>asList() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            requestedPermissions = Arrays.asList();
        }
        for (String permission : SdkInitializer.PERMISSIONS) {
            if (!requestedPermissions.contains(permission)) {
                sb.append("AndroidManifest缺少权限: ").append(permission).append('\n');
            }
        }
        // trim drops the newline after the last entry.
        return sb.length() == 0 ? "SDK接入正确" : sb.toString().trim();
    }
}
