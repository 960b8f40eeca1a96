/*
 * Downloads one file from a URL on its own thread into a local directory, reporting progress,
 * success and failure back to ExtensionManager under a numeric id. The run loop reads up to 1 MiB
 * at a time and writes it to disk. It also checks volatile flags that other threads set: pause
 * makes it sleep in one-second steps, and stop ends the loop after the current step. Reaching end
 * of stream reports 100% and then success. Any other exit from run reports an error.
 */
package org.cocos2dx.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ExtensionDownload extends Thread {
	/**
	 * Key under which ExtensionManager tracks this download and routes its progress, success and
	 * error events.
	 */
	private int mID;
	private String mUrl;
	/**
	 * Directory that is concatenated directly with mApkName, so it must end with a separator.
	 */
	private String mApkPath;
	private String mApkName;
	/**
	 * Read buffer size of 1 MiB; one array is allocated per run.
	 */
	private static final int DOWNLOAD_SIZE = 1024*1024;
	
	private static final int DOWNLOAD_UPDATE = 1;
    private static final int DOWNLOAD_OVER = 2;
    private static final int DOWNLOAD_ERROR = 3;
	
	/**
	 * Last percentage reported; it only grows, so updateDownloadProgress fires at most once per
	 * whole-percent step.
	 */
	private int progress = 0;    
    /**
     * These flags are volatile because other threads set them through the public methods while run
     * reads them in its loop.
     */
    private volatile boolean mIsStop = false;
    private volatile boolean mIsPause = false;
    /**
     * Set only when end of stream is reached; it decides whether run ends with downloadError and
     * whether continueDownload re-sends success.
     */
    private volatile boolean mIsComplete = false;
    
    public ExtensionDownload(int id, String url, String apkPath, String apkName){
    	mID = id;
		mUrl = url;
		mApkPath = apkPath;
		mApkName = apkName;
	}
    
    @Override
	public void run() {
		try {
			File file = new File(mApkPath);
			if (!file.exists()) {
				// mkdir creates only the last path element, so the parent directory must already
				// exist or the download fails with downloadError.
				if (!file.mkdir()) {
					throw new IOException("mkdir failed: " + mApkPath);
				}
			}
			
			HttpParams httpParams = new BasicHttpParams();  
		    // 30-second socket read timeout; a stalled read throws IOException and ends in
		    // downloadError.
		    HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpGet httpGet = new HttpGet(mUrl);  
			// Asks for the whole body as a range, so a server may answer 206 as well as 200. Any
			// other status skips the loop and falls through to downloadError.
			httpGet.addHeader("Range","bytes=0-");
		    HttpClient httpClient = new DefaultHttpClient(httpParams);
		    HttpResponse httpResponse = httpClient.execute(httpGet); 
			int code = httpResponse.getStatusLine().getStatusCode();
			if(code == 200 || code == 206){
				HttpEntity entity = httpResponse.getEntity();	    
			    long length = entity.getContentLength();		    
			    InputStream is = entity.getContent();
			    File apkFile = new File(mApkPath + mApkName);
			    // Opening the stream truncates any earlier file, so every run writes from byte
			    // zero.
			    FileOutputStream fos = new FileOutputStream(apkFile);
			    try {
			    int count = 0;			   
			    byte[] buf = new byte[DOWNLOAD_SIZE];
			    mIsStop = false;
			    progress = 0;
	            do{
	            	// While paused the loop sleeps for a second and re-checks; mIsStop is still
	            	// tested at the loop end, so a stop ends a paused download within about a
	            	// second.
	            	if(mIsPause){
	            		Thread.sleep(1000);
	            	}else{
	            		int numread = is.read(buf);
		                // read returns -1 at end of stream; reporting 100 before downloadSucceed
		                // lets the game side show completion first.
		                if(numread <= 0){
		                	mIsComplete = true;
		                	progress = 100;
		                	ExtensionManager.updateDownloadProgress(mID, progress);
		                	ExtensionManager.downloadSucceed(mID);
		                    break;
		                }
		                count += numread;
		                // For example, 3 MiB read of a 10 MiB body gives 0.3 × 100 = 30.
		                int progressTemp = (int)(((float)count / length) * 100);
		                if(progressTemp > progress){
		                	progress = progressTemp;
		                	ExtensionManager.updateDownloadProgress(mID, progress);
		                }		                
		                fos.write(buf,0,numread);
	            	}
	            } while(!mIsStop);
			    } finally {
	            // Runs on every exit from the loop, including stop, and also when read or write
	            // throws.
	            fos.close();
	            is.close();
			    }
			}
	    }catch(MalformedURLException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached after a normal end, a stop, a non-2xx status or a caught exception; every case
		// except a completed download reports an error.
		if(!mIsComplete){
			ExtensionManager.downloadError(mID);
		}  
	}
	
	/**
	 * Only raises the flag; the loop notices it after the current read and write or pause sleep.
	 */
	public void stopDownload(){
		mIsStop = true;
	}
	
	public void pauseDownload(){
		mIsPause = true;
	}
	
	public boolean isPaused(){
		return mIsPause;
	}
	
	/**
	 * Clearing the flag lets the loop read again. If the file already finished, success is re-sent
	 * so the manager launches the installer once more.
	 */
	public void continueDownload(){
		mIsPause = false;
		if(mIsComplete){
			ExtensionManager.downloadSucceed(mID);
		}
	}
	
	public String getApkPath() {
		return mApkPath;
	}
	
	public String getApkName() {
		return mApkName;
	}
}
