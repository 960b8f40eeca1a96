/*
 * Downloads a replacement app package from a URL while showing a progress dialog, then checks its
 * MD5 and hands it to the package installer. UpdateClient stores the URL and calls
 * showLoadingDialog, which prepares the directory, deletes any old file, shows the dialog and
 * starts a worker thread running mdownApkRunnable. The worker writes saveFileName and posts
 * DOWN_UPDATE after each read and DOWN_OVER at end of stream. mHandler, on the constructing
 * thread, updates the bar and runs installApk, which verifies against GameUtilJni.new_ver_app_md5
 * before launching the installer and ending the process. Cancelling the dialog sets interceptFlag
 * to stop the worker loop.
 */
package org.cocos2dx.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.brasalia.game.ddz.douyu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class QWYXUpdateManager {
	private Context mContext;
	
    private String updateMsg = "有最新的软件包哦，亲快下载吧~";
    
    /**
     * Static, so it is shared by all instances; showLoadingDialog overwrites it before every
     * download.
     */
    private static String savePath = "/sdcard/qwyx/";
	/**
	 * Starts out derived from the initial savePath; showLoadingDialog rebuilds it with
	 * File.separator once the new directory is chosen.
	 */
	private static String saveFileName = savePath + "ddz.apk";
	private static String ddzFileName = "ddz.apk";

    private Dialog noticeDialog;

    private Dialog downloadDialog;

    private ProgressBar mProgress;

    private static final int DOWN_UPDATE = 1;

    private static final int DOWN_OVER = 2;

    private int progress;

    private Thread downLoadThread;

    /**
     * Volatile because the dialog's cancel listener sets it on the UI thread and the worker loop
     * reads it.
     */
    private volatile boolean interceptFlag = false;

    /**
     * Bound to the Looper of the thread that constructs this object, so the constructor must run
     * on a thread with a Looper for progress and install to work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DOWN_UPDATE:
                // Reads the shared progress field when the message is handled, so it may show a
                // newer value than the one current when the message was sent.
                mProgress.setProgress(progress);
                break;
            case DOWN_OVER:
                installApk();
                break;
            default:
                break;
            }
        };
    };

    public QWYXUpdateManager(Context context){
    	this.mContext = context;
    }
    
    String mApkUrl = "";
    /**
     * Replaces any earlier URL; the worker reads mApkUrl only when it starts.
     */
    public void UpdateClient(String apkUrl){
    	mApkUrl = apkUrl;
        showLoadingDialog();
    }
    
    private void showNoticeDialog(){
    	 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
         builder.setTitle("软件版本更新");
         builder.setMessage(updateMsg);
         // Download closes this notice and calls showDownloadDialog; the other button only closes
         // it.
         builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 showDownloadDialog();
             }
         });
         builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
         });
         noticeDialog = builder.create();
         noticeDialog.show();
    }
    
    private void showDownloadDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
    }
    
    private AlertDialog.Builder builder;
    private void showLoadingDialog(){
    	Log.e("pqh","showLoadingDialog");
    	// The directory has no trailing separator, which is why saveFileName is joined with
    	// File.separator below.
    	savePath =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/mykjddzdownload";
    	Log.e("pqh","showLoadingDialog...."+savePath);
    	// Directory creation is tried only when external storage is mounted. If mkdirs fails, the
    	// method returns before any dialog or download; when storage is not mounted, it goes on
    	// regardless.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
    		File file=new File(savePath); 
    		if(!file.isDirectory()){//如果目录不存在 
    			boolean mkOk = file.mkdirs();//创建目录 
    			Log.e("pqh","showLoadingDialog....make ok");
    			if(!mkOk) {
    				Log.e("pqh","showLoadingDialog....make error");
    				return ;
    			}
    			
    		}
    		}
    	saveFileName =savePath+ File.separator+ddzFileName;
    	File file=new File(saveFileName); 
    	// Removes a previous or partial download before the new one starts.
    	if(file.exists()){//如果文件存在 
    		file.delete();//删除它 
    		} 
    	Log.e("pqh","showLoadingDialog1...."+saveFileName);
        builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.update_client_progress, null);
        // The ProgressBar id comes from a different R class than the layout, so both must refer to
        // the same resource or mProgress is null.
        mProgress = (ProgressBar)v.findViewById(com.brasalia.pay.R.id.progress);
        builder.setView(v);
        // Back press cancels the dialog and sets interceptFlag; touching outside does not, because
        // of setCanceledOnTouchOutside(false) below.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                interceptFlag = true;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.show();
        // The worker starts only after the dialog and mProgress exist, because its messages update
        // mProgress.
        downloadApk();
    }
    
    private Runnable mdownApkRunnable = new Runnable() {  
        @Override
        public void run() {
            try {
                URL url = new URL(mApkUrl);
                
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();
                
                File file = new File(savePath);
                // Recreates the directory if it went missing after showLoadingDialog; mkdir makes
                // only the last element.
                if(!file.exists()){
                    file.mkdir();
                }
                File apkFile = new File(saveFileName);
                FileOutputStream fos = new FileOutputStream(apkFile);
                try {
                int count = 0;
                // A 1 KiB buffer means up to one DOWN_UPDATE message per KiB read.
                byte buf[] = new byte[1024];
                
                do{   		
                    int numread = is.read(buf);
                    count += numread;
                    // For example, 512 KiB read of a 2048 KiB body gives 0.25 × 100 = 25.
                    progress =(int)(((float)count / length) * 100);
                    //更新进度
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // read returns -1 at end of stream; DOWN_OVER makes the handler thread verify
                    // and install the file.
                    if(numread <= 0){	
                        //下载完成通知安装
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf,0,numread);
                }while(!interceptFlag);
                } finally {
                fos.close();
                is.close();
                }
            } catch(MalformedURLException e) {
                e.printStackTrace();
                // A bad URL or I/O failure closes the dialog and shows an error toast through
                // GameUtilJni; nothing is installed.
                downloadDialog.dismiss();
                GameUtilJni.sendToast("下载出错！");
            }catch(IOException e) {
                e.printStackTrace();
                downloadDialog.dismiss();
                GameUtilJni.sendToast("下载出错！");
            }
            

        }
    };
    
    private void downloadApk(){
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    private void installApk(){
    	File apkfile = new File(saveFileName);
     
    	if (!apkfile.exists()) {
    		return;
    	}
    	
    	// An expected checksum shorter than two characters counts as missing, and installation is
    	// refused.
    	if (GameUtilJni.new_ver_app_md5.length() < 2) {
    		GameUtilJni.sendToast("文件MD5长度不对");
    		return ;
    	}
    	// The comparison is an exact string match, so the expected value must use the same case
    	// and format that SecretCode.getMD5 produces.
    	boolean md5Matches = downloadFileMD5Check(apkfile, GameUtilJni.new_ver_app_md5);
    	if(!md5Matches){
    		GameUtilJni.sendToast("文件MD5较验错误");
    		return;
    	}
    	
    	Log.e("pqh","new_ver_app_md5...b="+md5Matches);
     
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	// NEW_TASK lets the installer start from whatever Context was given, even if it is not an
    	// Activity.
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	i.setDataAndType(Uri.parse("file://" + apkfile.toString()), 
    	                   "application/vnd.android.package-archive");
    	mContext.startActivity(i);
    	
    	
    	// Ends this app's process right after the installer is launched; nothing after this line
    	// runs.
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Static and synchronized, so concurrent checks from any instance run one at a time; the
     * method returns true only on an exact string match.
     */
    public static synchronized boolean downloadFileMD5Check(File f, String expectedMD5){
    	boolean flag = false;
    	String fileMD5 = SecretCode.getMD5(f);
    	if(fileMD5.equals(expectedMD5)){
    		flag = true;
    	}
    	return flag;
    }
}
