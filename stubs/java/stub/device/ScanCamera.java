/*
 * Stand-in for the phone's camera (a device) as the QR capture screen uses it: while the preview
 * runs it hands the screen one preview frame, in NV21 (luminance bytes first), on the main thread,
 * as the camera's preview callback would. The frame is the image file named by the system property
 * stub.camera.image (default stubs/server/files/scan_code.png): what the camera "sees".
 */
package stub.device;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ScanCamera {
	public interface PreviewCallback {
		void onPreviewFrame(byte[] data, int width, int height);
	}

	private static PreviewCallback callback;

	private ScanCamera() {
	}

	public static void startPreview(SurfaceHolder display, PreviewCallback cb) {
		callback = cb;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					BufferedImage img = ImageIO.read(new File(System.getProperty("stub.camera.image", "stubs/server/files/scan_code.png")));
					int w = img.getWidth(), h = img.getHeight();
					byte[] nv21 = new byte[w * h * 3 / 2];
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							int rgb = img.getRGB(x, y);
							// Only the luminance plane is filled: a white pixel gives
							// (255*299+255*587+255*114)/1000 = 255. The chroma half after w*h
							// stays zero, unlike a real camera frame.
							nv21[y * w + x] = (byte) ((((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
						}
					}
					if (callback != null) {
						callback.onPreviewFrame(nv21, w, h);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void stopPreview() {
		callback = null;
	}
}
