/*
 * Full-screen progress dialog that shows one prompt from a fixed list and moves to the next one
 * every two seconds, then closes itself after a caller-given delay. A background thread only
 * sleeps and posts update messages to a Handler, and the Handler changes the text or dismisses on
 * its own thread. The dialog's dismiss interrupts that thread, which ends its loop.
 */
package com.brasalia.pay.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.brasalia.pay.R;

import java.util.Random;

public class PayProgressDialog extends Dialog{

	private static final int HANDLER_UPDATE_PROMPT = 1001;
	private static final int HANDLER_DELAY_DIMISS = 1002;
	
	private TextView tvPrompt;
	private Thread mThread;
	/**
	 * Index into mPrompts of the prompt being shown, or -1 before the first pick.
	 */
	private int whichPrompt = -1;
	String[] mPrompts = {"逛街神马的最开心了~",
			"主人刷卡的样子最帅了~超爱主人~么么~",
			"主人真大方，万岁万岁万万岁~"
	};
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_UPDATE_PROMPT:
				tvPrompt.setText(getCurPrompt());
				break;
			case HANDLER_DELAY_DIMISS:
				dismiss();
				break;
			default:
				break;
			}
		}
	};
	public PayProgressDialog(Context context, long dismissTime) {
		super(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setContentView(R.layout.mypay_pay_progress_dialog);
		init();
		
		// Rotates the prompt text every two seconds
		mThread = new Thread(){

			@Override
			public void run() {
				super.run();
				while(true){
					try {
						// dismiss() interrupts the thread, which ends the loop.
						sleep(2000);
					} catch (InterruptedException e) {
						return;
					}
					mHandler.sendEmptyMessage(HANDLER_UPDATE_PROMPT);
				}
				
			}
			
		};
		mThread.start();
		// dismissTime is in milliseconds; for example, 5000 closes the dialog about five seconds
		// after construction.
		mHandler.sendEmptyMessageDelayed(HANDLER_DELAY_DIMISS, dismissTime);
	}
	
	@Override
	public void dismiss() {
		// The interrupt wakes the sleeping thread, which returns from its catch block, so no
		// further prompt updates are posted.
		mThread.interrupt();
		super.dismiss();
	}

	private void init(){
		tvPrompt = (TextView)findViewById(R.id.tv_prompt);
		tvPrompt.setText(getCurPrompt());
	}

	/**
	 * Picks a random start on the first call and otherwise steps forward, wrapping from the last
	 * prompt to index 0.
	 */
	private String getCurPrompt(){
		Random r = new Random();
		if(whichPrompt == -1){
			// With three prompts this is nextInt(2), so the first prompt shown is index 0 or 1.
			whichPrompt = r.nextInt(mPrompts.length -1);
		}else{
			if(whichPrompt == mPrompts.length -1){
				whichPrompt = 0;
			}else{
				whichPrompt++;
			}
			
		}
		return mPrompts[whichPrompt];
	}
}
