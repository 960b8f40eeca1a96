/*
 * Builds a share image and opens a share dialog for it. The three-argument constructor splits a
 * pipe-separated parameter string. It then starts three threads that download a code image, an ad
 * image and a background image into a qwyx folder, on external storage when mounted or in app
 * files otherwise. show polls for up to ten seconds until all three bitmaps are set. It then draws
 * them onto one canvas, writes the result as a PNG and hands its path to the OnekeyShare dialog.
 * Fields 1, 2 and 4 give title, text and title link, fields 5 to 7 the image URLs, and the last
 * field the link passed to setWetChatUrl.
 */
package cn.sharesdk.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebShare {
	/**
	 * Path of the merged PNG, set by MergerImage and read by the first showShare overload; it
	 * stays null until a merge has run.
	 */
	private String shareImagePath;
	/**
	 * Number of pipe-separated fields; showShare reads index lenght-1 to reach the last one.
	 */
	public int lenght = 0;
	public Context context;
	public String shareParam[];
	
	public WebShare(Context context){
		this.context = context;
	}
	/**
	 * The string must hold at least eight fields because the loader threads read indices 5 to 7;
	 * with exactly eight, for example "a|t|x|y|u|c|d|b", lenght is 8 and field 7 serves as both
	 * background URL and share link.
	 */
	public WebShare(Context context,String param,int num){
		this.context = context;
		// split takes a regex, so the pipe is escaped; String.split drops trailing empty fields,
		// which lowers lenght.
		String shares[] = param.split("\\|");
		lenght = shares.length;
		shareParam = new String[lenght];
		for(int i = 0;i < shares.length;i++){
			shareParam[i] = shares[i];
		}
		
		// Each download writes into a volatile field on its own thread; show polls those fields
		// instead of joining the threads.
		Thread codeThread = new Thread(){
			public void run() {
				bitmapCode = LoadImage(shareParam[5],"code.png");
			}
		};
		codeThread.start();
		Thread adThread = new Thread(){
			public void run() {
				bitmapAd = LoadImage(shareParam[6],"ad.png");
			}
		};
		adThread.start();
		Thread bgThread = new Thread(){
			public void run() {
				bitmapBg = LoadImage(shareParam[7],"bg.png");
			}
		};
		bgThread.start();
		
	}
	public static boolean isMediaMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	/**
	 * The returned path ends in a slash so callers can append a file name directly, as MergerImage
	 * does; the folder is created if missing.
	 */
	public static String getIconDir(Context context) {
		String path;
		if (isMediaMounted()) {
			path = (new StringBuilder()).append(getSdcardPath()).append("/qwyx/").toString();
		} else {
			path = context.getFilesDir() + "/qwyx/";
		}
		File destDir = new File(path);
		if(!destDir.exists()) {
			destDir.mkdirs();
		}
		return path;
	}
	/**
	 * Returns null on a status other than 200 or 206, on a byte-count mismatch, or after a caught
	 * and printed exception; otherwise decodes the saved file.
	 */
	public Bitmap LoadImage(String url,String fileName) {
		long curPosition = 0;
		Bitmap bmp = null;
		
		try {
			String downloadDir = getIconDir(context);
			File file = new File(downloadDir);
			if (!file.exists()) {
				file.mkdirs();
			}else{
				// An earlier final file with this name is removed first, so a failed download
				// leaves no stale image to decode.
				File oldFile = new File(downloadDir,fileName);
				if(oldFile.exists()){
					oldFile.delete();
				}
			}
			File iconFile = new File(downloadDir, fileName);
			File iconTmpFile = new File(downloadDir, fileName + "_tmp");
			HttpGet httpGet = new HttpGet(url);
			// Resumes from the size of the _tmp file. With no temp file this sends "bytes=0-", the
			// whole file. A 206 answer is appended to the temp file; a 200 answer (the whole file)
			// replaces it.
			httpGet.addHeader("Range", "bytes=" + iconTmpFile.length() + "-");
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				HttpEntity httpEntity = httpResponse.getEntity();
				// getContentLength gives -1 when the server sends no length; the check below then
				// accepts whatever arrived.
				long fileSize = httpEntity.getContentLength();
	
				if (httpEntity != null) {
					// Append mode is on only for 206, so a 200 body overwrites the temp file
					// instead of following old bytes.
					try (FileOutputStream fos = new FileOutputStream(iconTmpFile, statusCode == HttpStatus.SC_PARTIAL_CONTENT);
							InputStream is = httpEntity.getContent()) {
						byte[] buff = new byte[1024];
						while (true) {
							int recved = is.read(buff, 0, buff.length);
							if (recved == -1) {
								break;
							}
							fos.write(buff, 0, recved);
							curPosition +=recved; 
						}
						fos.flush();
					}
					// curPosition counts only this response's bytes, so a resumed 206 is compared
					// with the remaining part: a 300-byte temp file and a 700-byte reply give
					// fileSize 700 and curPosition 700.
					if(fileSize == curPosition || fileSize == -1){
						iconTmpFile.renameTo(iconFile);
					}else{
						iconTmpFile.delete();
						return null;
					}
					bmp = BitmapFactory.decodeFile(iconFile.getPath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	private volatile Bitmap bitmapCode = null;
	private volatile Bitmap bitmapBg = null;
	private volatile Bitmap bitmapAd = null;
	private boolean isMerger = false;
	
	/**
	 * Draws the background at its own size, then centres each overlay horizontally, with the code
	 * image's top at one twelfth of the background height and the ad's at five twelfths; a
	 * 1200-pixel background puts them at 100 and 500. Returns whether compress succeeded, and an
	 * IOException leaves it false.
	 */
	public boolean  MergerImage(Bitmap bitmapCode,Bitmap bitmapAd,Bitmap bitmapBg){
		
		int bgHeight = bitmapBg.getHeight();
		
		Bitmap mergedBitmap = Bitmap.createBitmap(bitmapBg.getWidth(),bitmapBg.getHeight(), bitmapBg.getConfig());
		Canvas canvas = new Canvas(mergedBitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		
		canvas.drawBitmap(bitmapBg, 0, 0, paint);
		canvas.drawBitmap(bitmapCode,(bitmapBg.getWidth() - bitmapCode.getWidth())/2.0F,bgHeight/12 , paint);
		canvas.drawBitmap(bitmapAd,(bitmapBg.getWidth() - bitmapAd.getWidth())/2.0F,5*bgHeight/12  , paint);
		boolean saved = false ;
		FileOutputStream out;
		try {
			// The same file name is used every time, so each merge replaces the previous share
			// image.
			shareImagePath =getIconDir(context)+"ddzAdShare.png";
			out = new FileOutputStream(shareImagePath);
			saved =mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return saved;
	}
	/**
	 * 等待分享图片加载完毕后再显示分享页面
	 */
	public void show(){
		// Spins on the calling thread. The three fields are cleared after merging and only the
		// constructor's threads set them, so each instance merges at most once.
		long start =System.currentTimeMillis();
		while(true){
			if((System.currentTimeMillis()-start)>10000){
				Toast.makeText(context, "分享失败~~~", Toast.LENGTH_SHORT).show();
				break;
			}
			if(bitmapBg!=null && bitmapCode!=null && bitmapAd!=null){
				isMerger = MergerImage(bitmapCode, bitmapAd, bitmapBg);
				bitmapCode = null;
				bitmapAd = null;
				bitmapBg = null;
				if(isMerger){
					showShare(context);
				}else{
					Toast.makeText(context, "分享失败~~~..", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		
	}
	
	/**
     * 显示分享页面
     * 
     * @param context
     *            Context
     */
    public  void showShare(Context context) {
		// Reads shareParam and shareImagePath, so it needs the three-argument constructor and a
		// successful merge first.
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		oks.setDialogMode();
		 // title标题
		oks.setTitle(shareParam[1]);
		 // titleUrl 跳转链接
		oks.setTitleUrl(shareParam[4]);
		 // text是分享文本
		oks.setText(shareParam[2]);
		// imagePath是图片的本地路径
		oks.setImagePath(shareImagePath);
		
		// 微信分享URL 
		oks.setWetChatUrl(shareParam[lenght-1]);
		// 显示分享页面
		oks.show(context);
	}
    /**
     * 显示分享页面
     */
    public  void showShare(String path,String name,String titleUrl,String url) {
		// Uses only its arguments and the stored context; the name, with a dot appended, serves as
		// both title and text.
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		oks.setDialogMode();
		 // title标题
		oks.setTitle(name+".");
		 // titleUrl 跳转链接
		oks.setTitleUrl(titleUrl);
		 // text是分享文本
		oks.setText(name+".");
		// imagePath是图片的本地路径
		oks.setImagePath(path);
		
		// 微信分享URL 
		oks.setWetChatUrl(url);
		// 显示分享页面
		oks.show(context);
	}
}
