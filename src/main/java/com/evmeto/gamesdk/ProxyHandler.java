/*
 * Delays the start of app authorization for AuthProxyActivity. It holds the activity only through
 * a WeakReference and does nothing once that reference is cleared. Message 100 calls
 * requestAppLogin; other codes are ignored.
 */
package com.evmeto.gamesdk;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ProxyHandler extends Handler {
    
    private WeakReference<AuthProxyActivity> activityRef;

    static final int MSG_REQUEST_APP_LOGIN = 100;

    public ProxyHandler(AuthProxyActivity activity) {
        this.activityRef = new WeakReference<AuthProxyActivity>(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        final AuthProxyActivity activity = activityRef.get();
        if (activity != null) {
            switch (msg.what) {
                case MSG_REQUEST_APP_LOGIN :
                    activity.requestAppLogin();
                    break;
                default :
                    break;
            }
        }
    }

}
