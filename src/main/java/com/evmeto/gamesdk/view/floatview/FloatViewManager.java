/*
 * Keeps one floating text label on the current activity's content view. init binds the activity,
 * and show builds the label on its first call and after that only changes its text. A tap starts
 * AuthProxyActivity with true. show does nothing until init has bound an activity.
 */
package com.evmeto.gamesdk.view.floatview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evmeto.gamesdk.AuthProxyActivity;

/**
 * 游戏界面上的悬浮按钮，文字来自服务端配置，点击切换账号
 */
public class FloatViewManager {

    private static FloatViewManager instance;

    private Activity activity;
    private TextView floatView;

    public static synchronized FloatViewManager getInstance() {
        if (instance == null) {
            instance = new FloatViewManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        // Moving to another activity first removes the label from the old one, so the next show
        // rebuilds it on the new activity's content view.
        if (this.activity != activity) {
            hide();
        }
        this.activity = activity;
    }

    public void show(String config) {
        if (activity == null) {
            return;
        }
        // The label is built and attached once per bound activity; later calls only replace its
        // text.
        if (floatView == null) {
            floatView = new TextView(activity);
            floatView.setBackgroundColor(0xCCFF7700);
            floatView.setTextColor(0xFFFFFFFF);
            floatView.setPadding(16, 8, 16, 8);
            floatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AuthProxyActivity.start(activity, true);
                }
            });
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(floatView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }
        floatView.setText(config);
    }

    public void hide() {
        if (floatView != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
            // Clearing the field makes the next show create and attach a new label.
            floatView = null;
        }
    }
}
