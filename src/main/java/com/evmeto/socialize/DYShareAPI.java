/*
 * Singleton that passes authorization to an external client app with an explicit intent and
 * reports the result to one DYAuthListener. The host activity must forward its onActivityResult
 * here, because that is the only path from the returned result to the listener. Each success
 * delivers all result extras as strings.
 */
package com.evmeto.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过客户端授权：启动客户端的授权页，结果（extras，含"code"）交给监听
 */
public class DYShareAPI {

    static final String APP_PACKAGE = "air.tv.douyu.android";
    static final String ACTION_OAUTH = APP_PACKAGE + ".action.OAUTH";
    static final int REQUEST_OAUTH = 5001;

    private static DYShareAPI instance;
    private DYAuthListener listener;

    public static synchronized DYShareAPI get(Context context) {
        if (instance == null) {
            instance = new DYShareAPI();
        }
        return instance;
    }

    public void doOAuthVerify(Activity activity, DYAuthListener listener) {
        // The caller's package name is sent as the "pkg" extra.
        Intent intent = new Intent(ACTION_OAUTH).setPackage(APP_PACKAGE).putExtra("pkg", activity.getPackageName());
        listener.onStart();
        // If no activity in that package handles the action, the attempt fails at once with code
        // "-1" and no listener is kept.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            listener.onError("-1", "客户端不支持授权");
            listener.onComplete();
            return;
        }
        // The listener is stored only when the activity is actually started, and a later call
        // replaces it.
        this.listener = listener;
        activity.startActivityForResult(intent, REQUEST_OAUTH);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_OAUTH || listener == null) {
            return;
        }
        // The field is cleared before the callbacks, so a second result for the same request does
        // nothing.
        DYAuthListener l = listener;
        listener = null;
        if (resultCode == Activity.RESULT_OK) {
            Map<String, String> map = new HashMap<String, String>();
            if (data != null && data.getExtras() != null) {
                for (String key : data.getExtras().keySet()) {
                    // Each extra is converted with String.valueOf, so a null extra becomes the
                    // text "null".
                    map.put(key, String.valueOf(data.getExtras().get(key)));
                }
            }
            l.onSuccess(map);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            l.onCancel();
        } else {
            // Any result code other than OK or CANCELED becomes an error; for example code 2 gives
            // errCode "2", with the message taken from the "msg" extra.
            l.onError(String.valueOf(resultCode), data == null ? "授权失败" : data.getStringExtra("msg"));
        }
        l.onComplete();
    }
}
