/*
 * Test screen with two buttons that call MingyouPay's native entry points, after initializing
 * MingyouPay with this activity during creation.
 */
package com.brasalia.pay.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brasalia.pay.R;
import com.brasalia.pay.jni.MingyouPay;

public class TestActivity extends Activity implements View.OnClickListener{

	Button btnCCallJava;
	Button btnJavaCallC;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payjni_test_activity);
		
		btnCCallJava = (Button) findViewById(R.id.btnCCallJava);
		btnJavaCallC = (Button) findViewById(R.id.btnJavaCallC);
		
		btnCCallJava.setOnClickListener(this);
		btnJavaCallC.setOnClickListener(this);
		// Runs once per creation, after both listeners are attached, so MingyouPay is initialized
		// before any button click can reach the native calls below.
		MingyouPay.init(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnCCallJava){
			MingyouPay.nativeTest();
		}else if(v.getId() == R.id.btnJavaCallC){
			// Sends fixed test strings to the pay-event entry point and then the login entry
			// point, in that order.
			MingyouPay.nativeOnSDKPayEvent("test");
			MingyouPay.nativeOnSDKLogin("tttttt");
		}
	}

}
