/*
 * Eagerly created singleton for shared UI actions; it currently only plays the key-click tone used
 * by the pay dialogs.
 */
package com.brasalia.pay.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 界面公用操作
 */
public class ViewHelper {
	private static ViewHelper instance = new ViewHelper();

	private ToneGenerator toneGenerator;

	private ViewHelper() {
	}

	public static ViewHelper getInstance() {
		return instance;
	}

	/** 按键音 */
	public void playKeyClick() {
		// The generator is created on the first click at volume 50 on the system stream and reused
		// afterwards.
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 50);
		}
		// Plays the beep for 50 ms.
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
	}
}
