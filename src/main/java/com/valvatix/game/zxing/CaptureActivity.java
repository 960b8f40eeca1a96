/*
 * Shows the camera preview while resumed and tries to decode a QR code from every frame. The first
 * success returns RESULT_OK with the text and finishes, and BaseActivity then passes it to the
 * engine. Preview starts in onResume and stops in onPause, so leaving the screen always releases
 * the preview.
 */
package com.valvatix.game.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;

import com.brasalia.game.ddz.douyu.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import stub.device.ScanCamera;

/**
 * 二维码扫描界面：解码摄像头预览帧，识别出的文字以RESULT返回给调用者
 */
public class CaptureActivity extends Activity implements ScanCamera.PreviewCallback {
	public static final String RESULT = "result";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing_capture);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScanCamera.startPreview(((SurfaceView) findViewById(R.id.preview_view)).getHolder(), this);
	}

	@Override
	protected void onPause() {
		ScanCamera.stopPreview();
		super.onPause();
	}

	//预览帧为NV21格式，前width*height字节为亮度
	@Override
	public void onPreviewFrame(byte[] data, int width, int height) {
		// The whole frame is the crop area, and false means the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			// HybridBinarizer turns luminance into black and white. decode throws a
			// ReaderException subtype when no code is found or it cannot be read.
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// setResult must come before finish for the result to reach the caller.
			setResult(RESULT_OK, new Intent().putExtra(RESULT, text));
			finish();
		} catch (ReaderException e) {
			//未识别到二维码，继续预览
		}
	}
}
