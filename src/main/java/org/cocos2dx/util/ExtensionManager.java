/*
 * Coordinates per-id downloads requested from the game side and launches or installs other
 * packages. The public static methods post messages to mHandler, so changes to the id-to-thread
 * map happen on the handler's thread, in the order they were posted. ADD starts a new
 * ExtensionDownload or resumes an existing one. PAUSE and CONTINUE forward to the thread, and
 * DELETE only drops the entry. SUCCEED opens the installer for the downloaded file, and ERROR
 * shows a toast, resets progress to zero and drops the entry. init must run before any method that
 * uses mContext.
 */
package org.cocos2dx.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.File;

public class ExtensionManager {	
	
	/**
	 * Leading and trailing slashes make getDownloadPath return a directory ending in a separator,
	 * which ExtensionDownload joins directly with the file name.
	 */
	private final static String SAVE_PATH = "/ddzdlapk/";	
	/**
	 * Changed on the handler thread through messages, and also directly by
	 * ClearAllPauseDownloadThread on its caller's thread.
	 */
	private static SparseArray<ExtensionDownload> mDownloadMap = new SparseArray<ExtensionDownload>();
	
	/**
	 * Null until init is called; installApk, runApk, checkApkExist and the error toast all depend
	 * on it.
	 */
	static Context mContext;	
	
	/**
	 * Values of msg.what; for every code, msg.arg1 carries the download id.
	 */
	private static final int DOWNLOAD_ADD = 1;
	private static final int DOWNLOAD_PAUSE = 2;
	private static final int DOWNLOAD_CONTINUE = 3;
	private static final int DOWNLOAD_DELETE = 4;
	private static final int DOWNLOAD_SUCCEED = 5;
	private static final int DOWNLOAD_ERROR = 6;
	
	/**
	 * A Handler built without a Looper binds to the Looper of the thread that first initializes
	 * this class, and every message below is handled there.
	 */
	private static Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Log.e("downloadApk", "downloadApk message id = " + msg.what);
			switch(msg.what) {
		    case DOWNLOAD_ADD:
		    	int id = msg.arg1;
		    	Log.e("downloadApk", "downloadApk app id = " + id);
		    	ExtensionDownload thread = mDownloadMap.get(id);	    		    	
				// With no entry for the id, a new download is started into "<id>.apk". A repeated
				// ADD for a tracked id resumes it instead; if that download already finished, it
				// re-sends success and triggers another install.
				if(thread == null){
					String apkName = id + ".apk";
					String apkPath = getDownloadPath();
					Log.e("downloadApk", "downloadApk apkName=" + apkName + ", apkPath=" + apkPath);
					thread = new ExtensionDownload(id, (String)msg.obj, apkPath, apkName);
					thread.start();					
					// The put happens in the same handler call as start, so the thread's later
					// SUCCEED or ERROR message, handled on this thread, always finds the entry.
					mDownloadMap.put(id, thread);
					Log.e("downloadApk", "downloadApk download start");
				}else{
					thread.continueDownload();
					Log.e("downloadApk", "downloadApk download continue");
				}
		    	break;
		    	
		    case DOWNLOAD_PAUSE:
		    	ExtensionDownload toPause = mDownloadMap.get(msg.arg1);
		    	if(toPause != null){
		    		toPause.pauseDownload();
		    	}
				break;
		    	
		    case DOWNLOAD_CONTINUE:
		    	ExtensionDownload toResume = mDownloadMap.get(msg.arg1);
		    	if(toResume != null){
		    		toResume.continueDownload();		    		
		    	}
		    	break;

		    case DOWNLOAD_DELETE:
		    	// Only forgets the entry; the thread keeps running, and its later SUCCEED finds
		    	// nothing and installs nothing. A new ADD for the id starts a fresh download.
		    	mDownloadMap.remove(msg.arg1);
		    	break;
		    	
		    case DOWNLOAD_SUCCEED:
		    	ExtensionDownload finished = mDownloadMap.get(msg.arg1);
		    	if(finished != null){
		    		// The file path comes from the tracked thread; the directory already ends in a
		    		// separator, so plain concatenation forms the file path.
		    		installApk(finished.getApkPath()+finished.getApkName());
		    	}
		    	break;
		    	
		    case DOWNLOAD_ERROR:
            	Toast.makeText(mContext, "下载出错！", Toast.LENGTH_SHORT).show();
            	// Resets the game's progress display to zero and drops the entry so the next ADD
            	// restarts from scratch.
            	GameUtilJni.updateDownloadProgress(msg.arg1, 0);
            	mDownloadMap.remove(msg.arg1);
            	break;
            }
		}		
	};
	
	static public void init(Context context){
		mContext = context;
	}	
	
	static public String getDownloadPath(){
		return cn.sharesdk.demo.WebShare.getSdcardPath() + SAVE_PATH;
	}
	//Java端强制停止当前所有已暂停的游戏下载线程
	public static void ClearAllPauseDownloadThread() {
		int nsize = mDownloadMap.size();
		// 倒序遍历, 删除元素后不会跳过或越界
		for(int i = nsize - 1; i >= 0; i--) {
			ExtensionDownload thread = mDownloadMap.valueAt(i);
			// Each paused thread is removed from the map and told to stop. Its loop exits within
			// about a second, and run then posts DOWNLOAD_ERROR, which shows the toast and resets
			// that id's progress to zero.
			if(thread.isPaused() == true) {
				mDownloadMap.removeAt(i);
				thread.stopDownload();
			}
		}
	}
	
	static public boolean checkApkExist(String packageName, String activityName){
		boolean isValid = false;
		// Null or blank names return false without querying the package manager.
		if (packageName == null || packageName.trim().length() == 0) {
			return isValid;
		}
		if (activityName == null || activityName.trim().length() == 0) {
			return isValid;
		}
		try {
			PackageManager pm = mContext.getPackageManager();

			// Any exception here or in the loop, such as the package not being installed, is
			// caught below and yields false.
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

			for (int i = 0; i < pi.activities.length; i++) {

				ActivityInfo ai = pi.activities[i];
				// Matches the exact, fully qualified class name stored in ActivityInfo.name.
				if (ai.name.equals(activityName)) {
					isValid = true;
					break;
				}
			}
		} catch (Exception e) {
			isValid = false;
		}
		
		return isValid;
	}
	
	static public void installApk(String apkFilePath){
		File apkfile = new File(apkFilePath);    
		// A missing file is silently ignored.
		if (apkfile.exists())
		{
		 Intent intent = new Intent(Intent.ACTION_VIEW);
		 intent.setDataAndType(
			 Uri.parse("file://" + apkFilePath),
		 "application/vnd.android.package-archive");
		 mContext.startActivity(intent);
		}
	}
	
	static public void runApk(String packageName, String activityName, String startDataJson){
		Intent in = new Intent();
		// Explicit component; startActivity throws if the component does not exist, and
		// checkApkExist can test for it first.
		ComponentName comp = new ComponentName(packageName, activityName);
		in.setComponent(comp);
		// NEW_TASK allows starting the activity from a non-Activity context and places the other
		// app in its own task.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The target activity receives the JSON string as an extra under the key startDataJson.
		in.putExtra("startDataJson", startDataJson);	    	
		Log.e("Get Apk run json...","startDataJson..."+startDataJson+"...packageName..."+packageName+"...activityName..."+activityName);
		
		mContext.startActivity(in);
	}
	
	static public void downloadApk(int id, String url){
		// Posting instead of acting directly lets any thread call this, while the map is still
		// changed on the handler thread.
		Message msg = mHandler.obtainMessage(DOWNLOAD_ADD);
		msg.arg1 = id;
		msg.obj = url;
		mHandler.sendMessage(msg);		
	}
	
	public static void deleteDownloadThread(int id){
		Message msg = mHandler.obtainMessage(DOWNLOAD_DELETE);
		msg.arg1 = id;
		mHandler.sendMessage(msg);	
	}
	
	public static void pauseDownload(int id){
		Message msg = mHandler.obtainMessage(DOWNLOAD_PAUSE);
		msg.arg1 = id;
		mHandler.sendMessage(msg);	
	}
	
	public static void continueDownload(int id){
		Message msg = mHandler.obtainMessage(DOWNLOAD_CONTINUE);
		msg.arg1 = id;
		mHandler.sendMessage(msg);	
	}
	
	public static String getDownloadFullPath(Context context, int id){
		// context is not used; the result matches the file name that DOWNLOAD_ADD builds,
		// directory + id + ".apk".
		return getDownloadPath() + id + ".apk";
	}
	
	/**
	 * Called straight from the download thread, not through the handler.
	 */
	public static void updateDownloadProgress(int id, int progress){
		GameUtilJni.updateDownloadProgress(id, progress);
	}
	
	/**
	 * Posted from the download thread so that installing runs on the handler thread.
	 */
	public static void downloadSucceed(int id){
		Message msg = mHandler.obtainMessage(DOWNLOAD_SUCCEED);
		msg.arg1 = id;
		mHandler.sendMessage(msg);
	}
	
	public static void downloadError(int id){
		Message msg = mHandler.obtainMessage(DOWNLOAD_ERROR);
		msg.arg1 = id;
		mHandler.sendMessage(msg);
	}
}
