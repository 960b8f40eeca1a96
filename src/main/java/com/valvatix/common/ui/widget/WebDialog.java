/*
 * Dialog showing a JavaScript-enabled WebView from webview_dialog. Page alerts go to
 * GameUtilJni.onJsAlert and are confirmed at once, so no native alert appears and the script
 * carries on. Every dismissal, whatever its cause, calls GameUtilJni.closeWebDialog.
 */
package com.valvatix.common.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brasalia.game.ddz.douyu.R;

import org.cocos2dx.util.GameUtilJni;

/**
 * 网页对话框：网页的alert交给引擎（onJsAlert），关闭时通知引擎（closeWebDialog）
 */
public class WebDialog extends Dialog {
	private WebView webView;

	public WebDialog(Context context, int style) {
		super(context, style);
		setContentView(R.layout.webview_dialog);
		webView = (WebView) findViewById(R.id.dialog_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				GameUtilJni.onJsAlert(message);
				// Confirming releases the page's waiting alert call, and returning true tells
				// WebView the alert was handled.
				result.confirm();
				return true;
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				GameUtilJni.closeWebDialog();
			}
		});
	}

	public void showWebDialog(String url) {
		// Loading starts before show, so the page may already be loading when the dialog appears.
		webView.loadUrl(url);
		show();
	}
}
