/*
 * Downloads an image from url into a named file under the gift icon directory on a background
 * thread, then decodes it. Back on the main thread it records the url in shared preferences and
 * shows the bitmap. Subclasses override saved to record something else instead. On any download
 * error the partial file is deleted and nothing is shown or recorded.
 */
package com.brasalia.pay.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.brasalia.pay.utils.LogUtil;
import com.brasalia.pay.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 后台下载礼包广告大图到礼包图片目录，记下其地址，下载完成后显示到imageView
 */
public class AdvURLImageAsyncTaskDownload extends AsyncTask<Void, Void, Bitmap> {

	protected Context context;
	private String url;
	private String fileName;
	private ImageView imageView;

	public AdvURLImageAsyncTaskDownload(Context context, String url, String fileName, ImageView imageView) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		File file = new File(Util.getGiftIconDir(), fileName);
		try {
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			LogUtil.e(e);
			// Deleting the partial file means a recorded url never points at a truncated download,
			// since saved runs only after a successful decode.
			file.delete();
			return null;
		}
		// decodeFile returns null for an image it cannot read, and onPostExecute then skips both
		// recording and display.
		return BitmapFactory.decodeFile(file.getPath());
	}

	@Override
	protected void onPostExecute(Bitmap bm) {
		if (bm != null) {
			saved();
			imageView.setImageBitmap(bm);
		}
	}

	/**
	 * 记下图片文件对应的地址，地址不变且文件在时不再下载
	 */
	protected void saved() {
		context.getSharedPreferences(GiftDialogContent.Prop.SP_NAME, Context.MODE_PRIVATE).edit().putString(fileName, url).commit();
	}
}
