/*
 * Keeps operation settings: the exit dialog text in preferences and a splash image in the app
 * files directory. The update methods fetch from the server in the background and store the
 * result, while loadSplashBitmap and showExitDialog only read what is stored, so a new value is
 * used the next time it is read. Failures are logged and the old stored copy stays.
 */
package com.evmeto.gamesdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evmeto.gamesdk.DouyuCallback;
import com.evmeto.gamesdk.DouyuSdkParams;
import com.evmeto.gamesdk.http.ApiClient;
import com.evmeto.gamesdk.http.ResponseCallback;
import com.evmeto.gamesdk.model.ApiResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * 运营位配置：闪屏图、退出框文案，从服务端更新后存在本地，下次使用
 */
public class PosConfig {

    private static final String TAG = "PosConfig";
    /**
     * One file name for both orientations, so each download replaces the previous image.
     */
    private static final String SPLASH_FILE = "evmeto_splash.png";

    public static void updatePosConfig(final Context context) {
        ApiClient.getInstance().request("/api/pos", ApiClient.getInstance().params(context), ApiResponse.class, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // A reply without exit_text stores an empty string, which makes the exit dialog
                // use its default text.
                PrefsUtil.putString(context, "exit_text", response.getString("exit_text"));
            }

            @Override
            public void onError(String errCode, String msg) {
                SdkLog.error(TAG, "updatePosConfig " + errCode + " " + msg);
            }
        });
    }

    public static Bitmap loadSplashBitmap(Context context) {
        File file = new File(context.getFilesDir(), SPLASH_FILE);
        // Null when nothing has been downloaded yet; a file that cannot be decoded also gives null
        // from decodeFile.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * 请求当前方向的闪屏地址，下载保存
     */
    public void updateSplashConfig(Context context) {
        Map<String, String> params = ApiClient.getInstance().params(context);
        // Every orientation other than portrait, including undefined, requests "land".
        params.put("orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "port" : "land");
        final File file = new File(context.getFilesDir(), SPLASH_FILE);
        ApiClient.getInstance().request("/api/splash", params, ApiResponse.class, new ResponseCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                // The callback runs on the main thread, so the blocking download is moved to its
                // own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Null params make post a GET, and a status other than 200 throws
                            // before the file is opened.
                            byte[] image = ApiClient.post(response.getString("url"), null);
                            FileOutputStream out = new FileOutputStream(file);
                            out.write(image);
                            out.close();
                        } catch (Exception e) {
                            SdkLog.error(TAG, "updateSplashConfig " + e);
                        }
                    }
                }).start();
            }

            @Override
            public void onError(String errCode, String msg) {
                SdkLog.error(TAG, "updateSplashConfig " + errCode + " " + msg);
            }
        });
    }

    public void showExitDialog(Activity activity, final DouyuCallback callback) {
        String text = PrefsUtil.getString(activity, "exit_text");
        // An empty stored text falls back to the default question.
        new AlertDialog.Builder(activity)
                .setTitle("退出游戏")
                .setMessage(text.length() > 0 ? text : "确定要退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit confirmed: onSuccess receives empty params.
                        if (callback != null) {
                            callback.onSuccess(new DouyuSdkParams());
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // Cancel reports -100; closing the dialog without a button calls
                            // neither method.
                            callback.onError("-100", "取消退出");
                        }
                    }
                })
                .show();
    }
}
