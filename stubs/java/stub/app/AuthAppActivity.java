/*
 * Stand-in for the sign-in service's own app (another app, package air.tv.douyu.android): its
 * authorisation screen, started by DYShareAPI.doOAuthVerify. It asks the stand-in service for a code
 * for the account signed in to the app (the caller's package and that account are sent; the
 * service derives the code) and returns it as the extra "code"; a failure returns code 2 with "msg".
 */
package stub.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evmeto.gamesdk.http.ApiClient;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthAppActivity extends Activity {
	public static String account = "app_user";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("pkg", getIntent().getStringExtra("pkg"));
		params.put("user", account);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent();
				int result = RESULT_OK;
				try {
					JSONObject json = new JSONObject(new String(ApiClient.post(ApiClient.HOST + "/app/authorize", params), "UTF-8"));
					data.putExtra("code", json.getJSONObject("data").getString("code"));
				} catch (Exception e) {
					result = 2;
					data.putExtra("msg", String.valueOf(e));
				}
				final int r = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(r, data);
						finish();
					}
				});
			}
		}).start();
	}
}
