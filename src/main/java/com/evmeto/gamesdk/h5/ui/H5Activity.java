/*
 * Hosts a server H5 page in a WebView until the page navigates to CALLBACK, then turns that url's
 * query into a result chosen by mode. Launchers build the intent with intent(), which appends
 * redirect_uri=CALLBACK, and pass a mode: login, pay, or a status key for binding pages. Login and
 * bind results go back through setResult; pay results go to CallbackDispatcher after a server
 * check. The activity finishes as soon as the callback url is seen.
 */
package com.evmeto.gamesdk.h5.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evmeto.gamesdk.DouyuSdkParams;
import com.evmeto.gamesdk.http.ApiClient;
import com.evmeto.gamesdk.http.ResponseCallback;
import com.evmeto.gamesdk.model.ApiResponse;
import com.evmeto.gamesdk.util.CallbackDispatcher;
import com.evmeto.gamesdk.util.PrefsUtil;

import java.util.Map;

/**
 * 承载服务端H5页面（登录、绑定、支付）。页面跳转到回调地址时结束，回调参数转为Activity结果：
 * 登录 code / use_app；绑定 status（写入mode对应的状态键）；支付 order_no（向服务端确认支付结果）。
 */
public class H5Activity extends Activity {

    /**
     * Any url starting with this prefix ends the page, so the redirect must point here.
     */
    static final String CALLBACK = ApiClient.HOST + "/h5/callback";
    static final String EXTRA_URL = "url";
    static final String EXTRA_MODE = "mode";
    static final String MODE_LOGIN = "login";
    static final String MODE_PAY = "pay";

    /**
     * Read from the intent in onCreate; any value other than login or pay is used as a preference
     * key.
     */
    private String mode;

    static Intent intent(Context context, String path, Map<String, String> params, String mode) {
        // The caller's map is changed in place by adding redirect_uri before it is encoded into
        // the query.
        params.put("redirect_uri", CALLBACK);
        return new Intent(context, H5Activity.class)
                .putExtra(EXTRA_URL, ApiClient.HOST + path + "?" + ApiClient.query(params))
                .putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        WebView webView = new WebView(this);
        // JavaScript is on because the login, bind and pay pages are served as H5.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other url itself.
                if (!url.startsWith(CALLBACK)) {
                    return false;
                }
                onCallback(Uri.parse(url));
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    private void onCallback(Uri uri) {
        // Login returns RESULT_USE_APP whenever a use_app parameter is present, whatever its
        // value, or else RESULT_OK with code, which is null when the url has none; bind pages
        // store true only when status is exactly "1", so a missing status stores false.
        if (MODE_LOGIN.equals(mode)) {
            if (uri.getQueryParameter("use_app") != null) {
                setResult(H5Login.RESULT_USE_APP);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("code", uri.getQueryParameter("code")));
            }
        } else if (MODE_PAY.equals(mode)) {
            // A missing order_no is sent as an empty value, because query encodes null as "".
            final String orderNo = uri.getQueryParameter("order_no");
            Map<String, String> params = ApiClient.getInstance().tokenParams(this);
            params.put("order_no", orderNo);
            // The activity finishes right after this call, so the result reaches the pay callback
            // later on the main thread, with no activity result set.
            ApiClient.getInstance().request("/api/pay_status", params, ApiResponse.class, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Success carries only the order number from the url, not fields from the
                    // status reply.
                    CallbackDispatcher.onPaySuccess(new DouyuSdkParams().put("order_no", orderNo));
                }

                @Override
                public void onError(String errCode, String msg) {
                    CallbackDispatcher.onPayError(errCode, msg);
                }
            });
        } else {
            // 绑定页：mode即状态键 mobile_status / ident_status
            PrefsUtil.putBoolean(this, mode, "1".equals(uri.getQueryParameter("status")));
            setResult(RESULT_OK);
        }
        // Finishing here also stops the WebView from loading the callback url.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Only pay mode reports -100 on back; login and bind modes return the default cancelled
        // result.
        if (MODE_PAY.equals(mode)) {
            CallbackDispatcher.onPayError("-100", "支付取消");
        }
        super.onBackPressed();
    }
}
