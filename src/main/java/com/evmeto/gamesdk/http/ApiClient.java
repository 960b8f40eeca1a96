/*
 * Talks to the SDK server. request posts form params on a new thread, parses the JSON reply,
 * builds the requested ApiResponse subclass from data when code is "0", and posts onSuccess or
 * onError to the main thread. The params and tokenParams maps supply the fields every call sends,
 * and query and post are shared by the H5 pages and the splash download. A null callback makes the
 * call fire-and-forget.
 */
package com.evmeto.gamesdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evmeto.gamesdk.DouyuGameSdk;
import com.evmeto.gamesdk.model.ApiResponse;
import com.evmeto.gamesdk.model.LoginResponse;
import com.evmeto.gamesdk.model.SdkConfig;
import com.evmeto.gamesdk.model.SidResponse;
import com.evmeto.gamesdk.util.PrefsUtil;
import com.evmeto.gamesdk.util.SdkLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK服务端接口：后台线程请求，JSON {"code":0,"msg":"","data":{}}，主线程回调
 */
public class ApiClient {

    public static final String HOST = "http://sdk.example";
    private static final String TAG = "ApiClient";
    private static ApiClient instance;

    /**
     * Bound to the main looper so every callback runs on the UI thread whatever thread called
     * request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void requestSdkConfig(Context context, ResponseCallback callback) {
        request("/api/config", params(context), SdkConfig.class, callback);
    }

    public void requestLoginInfo(Context context, String code, ResponseCallback callback) {
        Map<String, String> params = params(context);
        params.put("code", code);
        request("/api/login_info", params, LoginResponse.class, callback);
    }

    public void requestSid(Context context, ResponseCallback callback) {
        request("/api/sid", tokenParams(context), SidResponse.class, callback);
    }

    /**
     * 登录完成上报
     */
    public void onLogin(Context context) {
        // No callback, so the result and any error are not reported.
        request("/api/login", tokenParams(context), ApiResponse.class, null);
    }

    /**
     * Returns at once; the network work runs on a new thread started for each call.
     */
    public void request(final String path, final Map<String, String> params, final Class<? extends ApiResponse> type, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The code stays "-103" when the request or JSON parsing fails before a code is
                // read.
                String code = "-103";
                String msg;
                ApiResponse response = null;
                try {
                    JSONObject json = new JSONObject(new String(post(HOST + path, params), "UTF-8"));
                    code = json.optString("code");
                    msg = json.optString("msg");
                    // Only the string "0" counts as success; any other code is passed to onError
                    // with the server's msg.
                    if ("0".equals(code)) {
                        JSONObject data = json.optJSONObject("data");
                        // type must have a public constructor taking a JSONObject; a missing data
                        // object becomes an empty one, so the opt getters return defaults instead
                        // of failing.
                        response = type.getConstructor(JSONObject.class).newInstance(data != null ? data : new JSONObject());
                    }
                } catch (Exception e) {
                    msg = "网络请求失败";
                    SdkLog.error(TAG, path + " " + e);
                }
                // Runs after both paths, so every request with a callback reports exactly once.
                deliver(callback, response, code, msg);
            }
        }).start();
    }

    private void deliver(final ResponseCallback callback, final ApiResponse response, final String code, final String msg) {
        // A null callback means nothing is posted.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(code, msg);
                }
            }
        });
    }

    public Map<String, String> params(Context context) {
        // A new map on each call, so callers may add keys without affecting other requests.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("pkg", context.getPackageName());
        params.put("sdk_version", DouyuGameSdk.getSDKVersion());
        return params;
    }

    /**
     * The token and openid are read from preferences each call, so a value stored after login is
     * used by the next request.
     */
    public Map<String, String> tokenParams(Context context) {
        Map<String, String> params = params(context);
        params.put("access_token", PrefsUtil.getString(context, "access_token"));
        params.put("openid", PrefsUtil.getString(context, "openid"));
        return params;
    }

    public static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Only values are URL-encoded, with null sent as empty; keys go in raw, e.g. {a:"x
                // y", b:null} gives "a=x+y&b=".
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            SdkLog.error(TAG, "query " + e);
        }
        return sb.toString();
    }

    /**
     * POST表单（params为null时GET），返回响应体
     */
    public static byte[] post(String url, Map<String, String> params) throws Exception {
        // Each stage waits up to 10 seconds: connect and then each read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // With params the body is a form and the method becomes POST; with null nothing is
            // written and the request stays GET.
            if (params != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query(params).getBytes("UTF-8"));
                out.close();
            }
            // Any status except 200, redirects included, throws, so callers treat it as a network
            // failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("http " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The whole body is collected in memory before returning.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
