/*
 * Connects the native game layer to Android. Native code calls the static methods here to read
 * device and network facts, fetch URLs, start downloads and fire intents. The native methods
 * declared here carry results and events back the other way. All methods share static state: the
 * context and activity from init and setActivity, and the server addresses and flags from
 * readIpPortFormConfig. UI work is never done on the caller's thread; callers post a message code
 * to mHandler, and handleMessage does the dialog, toast, web view or exit on the handler's thread,
 * while HTTP fetches run on new threads and answer through the native callbacks.
 */
package org.cocos2dx.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.demo.WebShare;

import com.mingyou.accountInfo.AccountItem2;
import com.mingyou.accountInfo.LoginInfoManager2;
import com.brasalia.game.ddz.api.AnalyticsUtils;
import com.brasalia.game.ddz.douyu.R;
import com.valvatix.common.model.CSoftInfo;
import com.valvatix.common.ui.widget.PromptDialog;
import com.valvatix.common.ui.widget.WebDialog;
import com.valvatix.common.utils.DeviceHelper;
import com.valvatix.game.AppConfig;
import com.valvatix.game.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GameUtilJni {
	/**
	 * Message codes for mHandler. Each posting method below uses one code and handleMessage
	 * branches on it, so the values must stay distinct from each other and from the raw codes used
	 * elsewhere in this class.
	 */
	public static final int SHOW_INCLUDE_WEBVIEW  =97;
	public static final int CLOSE_INCLUDE_WEBVIEW=96;
	public static final int UMGAME_AGENT_PAGE_VIEW=94;
	public static final int UMGAME_AGENT_EVENT=95;
	public static final int SHOW_ONLINE_SERVER_DIALOG=102;
	public static final int STRONG_UPDATE_CLIENT=93;
	public static final int SHOW_WEB_DIALOG=100;
	public static final int CLOSE_WEB_DIALOG=101;
	public static final int SHOW_EXIT_DIALOG=99;
	public static final int SHOW_TOAST=98;
	public static final int CREATE_WIN_WEBVIEW=103;
	public static final int REMOVE_WIN_WEBVIEW=104;
	public static final int SET_VISIBLE_WIN_WEBVIEW=105;
	public static final boolean isShowDebugInfo=false;
	public static final String packTime="201205311136";
	/**
	 * Starts true, so the Get*Ipconfig* getters return "" and 0 until readIpPortFormConfig finds a
	 * config file that sets it otherwise.
	 */
	public static boolean isOuterNet = true;
	/**
	 * Filled from the config file by readIpPortFormConfig; the defaults here are what the getters
	 * expose when no file exists.
	 */
	public static String connIP="";
	public static int connPort = 0;
	/**
	 * Reported to native code as 1 or 0 by IsBindMac; it is overwritten by the "bindmac" key when
	 * the config file is read.
	 */
	public static boolean isBindMac=true;
	/**
	 * Set to true only after the config file was found and its core keys were parsed without an
	 * exception.
	 */
	public static boolean ipconfigisexist=false;
	public static String HotTagUrl="";
	public static String Api3_net="";
	public static String Api3_com="";
	public static String Web3_net="";
	public static String image3url = "";
	public static String new_ver_app_md5="";
	public static String SJconnIP="";
	public static int SJconnPort=0;
	public static String WRCconnIP="";
	public static int WRCconnPort=0;
	static String m_imsi;
	/**
	 * Looked up in the directory returned by WebShare.getSdcardPath; the file holds Java
	 * Properties (key=value lines).
	 */
	public static final String IP_CONFIG_FILE="IP_PORT_CONFIG.txt";
    /**
     * Synchronized on the class object, so these three wrappers never run at the same time. Calls
     * into the native callbacks are therefore serialized even when several worker threads finish
     * together.
     */
    public static synchronized void synOnHttpString(final int userData, final int ret, final String data, final int len)
    {
    	onHttpString(userData, ret, data, len);
    }
    public static synchronized void synOnHttpDWPercent(final int userData, final int ret, final int len)
    {
    	// Arguments are passed by position, so ret lands in the native parameter named len and len
    	// lands in curr.
    	onHttpDWPercent(userData, ret, len);
    }
    public static synchronized void synOnHttpDWResult(final int userData, final int ret, final String data, final String savename)
    {
    	onHttpDWResult( userData,  ret,  data,  savename);
    }
    
    /**
     * Set by init. Most methods below dereference it without a null check, and several cast it to
     * BaseActivity, so init must run first with that activity.
     */
    static Context mContext=null;
    static boolean m_isWap = false;
    /**
     * Holds the last toast shown by the SHOW_TOAST branch so it can be cancelled; only one such
     * toast is visible at a time.
     */
    static Toast toastT = null;
    /**
     * Needed by opencall, CopyStringToSystemTable and InitPaymentSDK, so setActivity must be
     * called before any of them.
     */
    private static Activity m_activity;
    public static void setActivity(Activity activity){
    	m_activity = activity;
    }	
	/**
	 * The order matters. mContext is stored first because the config read and
	 * ExtensionManager.init run after it, and the server fields are filled before native code can
	 * query them.
	 */
	public static void init(Context context){
		mContext=context;
		SmsSender.instance().init(context);
		readIpPortFormConfig();
		ExtensionManager.init(mContext);
	}
	
	@SuppressLint("DefaultLocale")
	public static boolean isWifi(Context context) {   
        boolean iswifi = false;   
        try {      
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null) return iswifi;
            NetworkInfo nInfo = cm.getActiveNetworkInfo();   
            if(nInfo == null) return iswifi;
            iswifi = nInfo.getTypeName().toUpperCase().equals("WIFI");
        } catch (Exception e){
        	e.printStackTrace();
        }
        return iswifi;
	}
	 
	/**
	 * Treated as a proxied (WAP) connection only when the device is off Wi-Fi and the preferred
	 * APN names a non-empty proxy; on Wi-Fi the APN is never queried.
	 */
	public static boolean isWapInner(){
		boolean isWap = false;
		if(!isWifi(mContext))
		{
			String proxy = getApnProxy(mContext);
			isWap =(proxy!=null && proxy.length()>0);
		}
		return isWap;
	}
	/**
	 * Native code receives 1 for a proxied connection and -1 otherwise, never 0.
	 */
	public static int isWap(){
		int nIsWap = 1;
		if(!isWapInner() )
		{
			nIsWap = -1;
		}
		return nIsWap;
	}
	public static String getApnProxy(Context context)
	{
	    String ret = "";
	    if(context != null) {
	    	try {
	    		// Reads the "proxy" column of the first row of the preferred-APN content provider.
	    		// A missing column, no row, a null value or a query exception all leave the result
	    		// as "".
	    		Uri uri = Uri.parse("content://telephony/carriers/preferapn");
	    		ContentResolver resolver = context.getContentResolver();
	    		if(resolver == null) return ret;
	    		Cursor cr = resolver.query(uri, null, null, null, null);
	    		if (cr != null && cr.moveToFirst()) {
	    			final int index = cr.getColumnIndex("proxy");
	    			if(index >= 0) {
	    				ret = cr.getString(index);
	    				if(ret == null)	ret ="";
	    			}
	    		}
	    		// The cursor is closed whenever it was returned, including when it had no rows.
	    		if (cr!=null)cr.close();
	    	}catch (Exception e){
	    		e.printStackTrace();
	    	}
	    }
	    return ret;
	}
	public static String getApnProxyWithOutParam()
	{
		return getApnProxy(mContext);
	}
   
	public static int getApnPortWithOutParam()
    {
        return getApnPort(mContext);
    }
	/**
	 * Same preferred-APN query as getApnProxy, but reading the "port" column; -1 means no usable
	 * port.
	 */
	public static int getApnPort(Context context)
    {
        int ret = -1;
        try{
	        Uri uri = Uri.parse("content://telephony/carriers/preferapn");
	        Cursor cr = context.getContentResolver().query(uri, null, null, null, null);
	        if (cr != null && cr.moveToFirst()) {
	            final int index = cr.getColumnIndex("port");
	            if(index >= 0) {
	            	try{
	            		// A blank or non-numeric port string fails parsing and keeps -1; for
	            		// example "80" gives 80, and "" gives -1.
	            		ret = Integer.parseInt(cr.getString(index));
	            	} catch (Exception e){}
	            }
	        }
	        if (cr!=null)   cr.close();
        } catch (Exception e){
        	e.printStackTrace();
        }
        return ret;
    }
	/**
	 * Returns "" at once, and the fetched text reaches native code later through onHttpBack on a
	 * new worker thread. Each call starts its own thread, so replies for different ids may arrive
	 * in any order.
	 */
	public static String getConfigXmlByHttp(final int id, final String url){
		new Thread() {
			public void run() {
				String setting = getConfigXmlByHttpRun(id,url);
				// A failed fetch is reported as a single space, so native code always receives a
				// non-null, non-empty string and cannot tell it from a body of " ".
				if (setting == null)
					setting = " ";
				onHttpBack(id, setting);
			}
		}.start();
		return "";
	}
    /**
     * Like getConfigXmlByHttp, but the reply goes through onHttpString with a status: 0 with the
     * text and its length on success, or -1 with "INVALID_DATA" and length 0 on failure.
     */
    public static String getConfigXmlWithId(final String url, final int id){
		new Thread(){
			@Override
			public void run() {
				String strxml = getConfigXmlByHttpRun(id,url);
				if(strxml == null)
				{
					onHttpString(id, -1, "INVALID_DATA", 0);
				} else{
					onHttpString(id, 0,strxml,strxml.length());
				}
			}
		}.start();	
		return "";
	}
    public static native void onHttpBack(final int id, final String re);
    public static native void onHttpString(final int userdata, final int ret, final String data, final int len);//http operation over
    public static native void onHttpDWPercent(int userdata, int len, int curr);
    public static native void onHttpDWResult(int userdata, int ret, String url, String filename);
    //get webrequest by http
    public static String getConfigXmlByHttpRun(int id, String url){
        HttpClient httpClient = null;
        HttpGet httpGet = null;
        String strConfig = null;
        try{
	        httpGet = new HttpGet(url);
	        HttpParams httpParams = new BasicHttpParams();
	        // Both the connect and the read timeouts are 30 * 1000 = 30000 ms, so a stalled server
	        // fails the fetch after at most about 30 s per phase.
	        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
	        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
	        httpClient = new DefaultHttpClient(httpParams);
        } catch (Exception e) {e.printStackTrace(); return null;}
        // The APN proxy and port are read before the request; when isWapInner is true they become
        // the client's default proxy. A port of -1 leaves HttpHost to pick the scheme default.
        boolean isWap = isWapInner();
        String wapProxy = getApnProxyWithOutParam();
        int wapPort = getApnPort(mContext);
        if(isWap)
        {
            HttpHost proxy = new HttpHost(wapProxy,wapPort);
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Only status 200 yields a body; any other status leaves strConfig null, which callers
            // treat as failure.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String charSet=EntityUtils.getContentCharSet(httpResponse.getEntity());
                // The body is decoded with the charset the response declares, or UTF-8 when none
                // is declared.
                if(charSet==null) charSet ="UTF-8";
                strConfig=EntityUtils.toString(httpResponse.getEntity(),charSet);
            } 
            
        } catch (ClientProtocolException e) {e.printStackTrace();
        } catch (IOException e) {e.printStackTrace();
        } catch (RuntimeException e) {e.printStackTrace();
        } finally {httpClient.getConnectionManager().shutdown();
        }
        // Null on any failure: bad URL, non-200 status, protocol, I/O or runtime error. The
        // connection manager is shut down in every case by the finally block, so each call uses a
        // fresh client.
        return strConfig;
    }
	//软件客户端版本号
	public static String softclientVersion()
	{
		// These getters return values cached in DeviceHelper.cSoftInfo and do not re-read the
		// device.
		return DeviceHelper.cSoftInfo.SotfVer;
	}
	
	/** 系统类型 */
	public static int getsystype() {
		return DeviceHelper.cSoftInfo.SysType;
	}
	/** 系统版本 */
	public static String getsysver() {
		return DeviceHelper.cSoftInfo.SysVer;
	}
	/** 硬件型号 */
	public static String gethardname() {
		return DeviceHelper.cSoftInfo.HardName;
	}
	/** 网络类型 */
	public static int getnettype() {
	        // GetNetSta is called first so netType is refreshed on each call, unlike the other
	        // cached getters.
	        DeviceHelper.GetNetSta();
		return DeviceHelper.netType;
	}
	/** 网络标识 */
	public static int getnetsubtype() {
		return DeviceHelper.cSoftInfo.NetSubType;
	}
	/** 系统ID */
	public static String getsystemid() {
		return DeviceHelper.cSoftInfo.SystemID;
	}
	/** ROM版本 */
	public static String getromver() {
		return DeviceHelper.cSoftInfo.RomVer;
	}
	//厂商
	public static String getbrand()
	{
	   
	    // Read directly from android.os.Build and not from the DeviceHelper cache.
	    return Build.BRAND;
	}
	//型号
	public static String getmodel()
    {
        return Build.MODEL;
    }
	/** 设备内存大小 */
	public static int getmemory() {
		return DeviceHelper.memory;
	}
	/** IMEI码 */
	public static String getimei() {
		return DeviceHelper.imei;
	}
	/** IMSI码 */
	public static String getimsi() {
		return DeviceHelper.imsi;
	}
	/** SDK版本 */
	public static int getsdkver() {
		return DeviceHelper.sdk_int;
	}
	/** Android ID */
	public static String getandroidid() {
		return DeviceHelper.android_id;
	}
	/**ICCID [Integrate circuit card identity] SIM 卡识别码*/
	public static String geticcid() {
		return DeviceHelper.iccid;
	}
	/** Cpuid */
	public static String getcpuid() {
		return DeviceHelper.Cpuid;
	}
	/** 屏幕宽 */
	public static int getscreenwidth() {
		return DeviceHelper.widthPixels;
	}
	/** 屏幕高 */
	public static int getscreenheight() {
		return DeviceHelper.heightPixels;
	}
	/** MAC地址 */
	public static String getmacadd() {
		return DeviceHelper.mac_address;
	}
	
	
	//获取地理位置纬度
			public static double getlatitude() {
				// Location values are static fields on BaseActivity and reflect whatever it last
				// stored; nothing is requested here.
				return BaseActivity.latitude;
			} 
			//获取地理位置经度
			public static double getlongitude() {
				return BaseActivity.longitude;
			} 
			//获取地理位置
			public static String getadress() {
				return BaseActivity.address;
			} 
			//获取应用渠道标识
			public static String mChannel()
            {
                return AppConfig.channelId;
            }
            //获取子渠道标识
            public static String cChannel()
            {
                return AppConfig.childChannelId;
            }
            /**
             * Needs mContext set. It always returns 0 and has no failure code.
             */
            public static int vibrate(int milliseconds)
            {
                Vibrator v = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(milliseconds);
                return 0;
            }
            public static native void SetThridLoginTag();
            public static String ThirdLogin()
            {
            	return AppConfig.bThirdLogin;
            }
            //控制是否通过绑定mac地址验证
    public static int IsBindMac()
            {
                // Converted to 1 or 0 because native callers take an int flag.
                return isBindMac?1:0;
            }
    
			/**
			 * Always 0 for every caller.
			 */
			public static int ShowChangeAccountBtn(){
				return 0;
			}
			public static int mELevel=0;
			/**
			 * mELevel is public and written outside this method; it stays 0 until something
			 * assigns it.
			 */
			public static int getPhonePower(){
				return mELevel;
			}
			public static void showToast(String str)
			{
				// Delegates to ToastTool; sendToast below instead goes through mHandler and
				// cancels the previous toast.
				ToastTool.instance().sendMsg(str);
			}
			public static String GetUpdateTagUrl()
            {
                return HotTagUrl;
            }
			public static String GetApi3NetUrl()
			{
				return Api3_net;
			}
			public static String GetApi3ComUrl()
			{
				return Api3_com;
			}
			public static String GetWeb3NetUrl()
			{
				return Web3_net;
			}
			public static String GetImage3Url()
			{
				return image3url;
			}
			public static String GetIpconfigIP()
			{
				// The address getters return "" or 0 while isOuterNet is true. For example, a
				// config file with isout=false and port=8000 makes GetIpconfigPort return 8000,
				// while isout=true makes it return 0 whatever port says.
				return isOuterNet?"":connIP;
			}
			public static int GetIpconfigPort()
			{
				return isOuterNet?0:connPort;
			}
			public static String GetSJIpconfigIP()
			{
				return isOuterNet?"":SJconnIP;
			}
			public static int GetSJIpconfigPort()
			{
				return isOuterNet?0:SJconnPort;
			}
			public static String GetWRCIpconfigIP()
			{
				return isOuterNet?"":WRCconnIP;
			}
			public static int GetWRCIpconfigPort()
			{
				return isOuterNet?0:WRCconnPort;
			}
			//控制是否使用ip端口
			public static int GetIpconfigIsOutNet()
			{
				// Native code gets 1 for the outer network and 0 when the configured addresses
				// should be used.
				return isOuterNet?1:0;
			}
			public static void exitApplication()
			{
			    // Posted with a 20 ms delay. The handler then finishes the activity, or kills the
			    // process when mContext is not an Activity.
			    Message msg = mHandler.obtainMessage(SHOW_EXIT_DIALOG);
			    mHandler.sendMessageDelayed(msg, 20); 
			}
			public static void exitApp()
            {
                Message msg = mHandler.obtainMessage(SHOW_EXIT_DIALOG);
                mHandler.sendMessageDelayed(msg, 20); 
            }
            
            public static void StartGetOldUserData()
            {
               LoginInfoManager2.getInstance().loadGameLoginInfo();
            }
			public static void checkUpgradeVersion(){
				}
	
			/**
			 * The APK URL is handed to QWYXUpdateManager on the handler's thread.
			 */
			public static void strongUpdateClient(String url){
			    Message msg = mHandler.obtainMessage(STRONG_UPDATE_CLIENT);
	            msg.obj = url; 
	            mHandler.sendMessage(msg);
			}			
			
			public static void openOnlineServer(String url){
			    Message msg = mHandler.obtainMessage(SHOW_ONLINE_SERVER_DIALOG);
			    msg.obj = url; 
			    mHandler.sendMessage(msg);
			}			
			public static void PushMsgString(String str) {
			}
			/**
			 * Created lazily by the SHOW_WEB_DIALOG branch and reused; CLOSE_WEB_DIALOG only
			 * dismisses it, so the same instance is shown again later.
			 */
			static WebDialog dialog=null;
			public static void openweb(String url){
			    Message msg = mHandler.obtainMessage(SHOW_WEB_DIALOG);
			    msg.obj = url; 
			    mHandler.sendMessage(msg);
			}
			public static void closeweb()
			{
                Message msg = mHandler.obtainMessage(CLOSE_WEB_DIALOG);
                mHandler.sendMessage(msg);
			}
			public static void setHotTag(String data)
			{
				// Passes the string straight to HotUpdateTagHelper.saveStoreHot.
				HotUpdateTagHelper.saveStoreHot(data);
			}
			public static void  opencall(String str)
			{
				// ACTION_DIAL opens the dialer with the number filled in. FLAG_ACTIVITY_NEW_TASK
				// lets the intent start from any caller, and m_activity must already be set.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+str));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_activity.startActivity(intent);
			}
			
			public static void sendToast(String str)
			{
			    Message msg = mHandler.obtainMessage(SHOW_TOAST);
	            msg.obj = str; 
	            mHandler.sendMessage(msg);
			}
			//获取用户头像
			public static void GetUserHeadModify(String data)
			 {
                 // Matches by substring and not by equality, so a string containing both "xiangce"
                 // and "zhaopian" triggers both actions, the album first.
                 if(data.contains("xiangce"))
                 {
                     ((BaseActivity)mContext).OpenAlbum();
                 }
                 if (data.contains("zhaopian")) {
                     ((BaseActivity)mContext).OpenCameraZhaopian();
                 }
			 }
			
            public static native void screenshot();
            
            public static native void onKeyBackDown();
            
            
    public static native void onClickAlertDialogButton(final int theId,final int buttonIndex);
    public static native void onInputChatMessage(final String theMsg);
    public static native void onJsAlert(final String msg);
    public static native void onInputBoxOkay(final String theVal);
    public static native void closeWebDialog();
    public static native void mmVideoBuyPro(int type,int index);
    
    public static void sendUMGameAgentEvent(String strEvent)
    {
    }
    public static void sendUMGameAgentPageView(String strPage, int nLeaveTime)
    {
    	Message msg = mHandler.obtainMessage(UMGAME_AGENT_PAGE_VIEW);
    }
    public static void openIncludeWebView(String strurl,int left,int top,int width,int height)
    {
    	Message msg = mHandler.obtainMessage(SHOW_INCLUDE_WEBVIEW);
    	msg.obj = strurl; 
    	Bundle bundle = new Bundle();
		// The four ints travel in one array in the order left, top, width, height, and the handler
		// reads them back as pos[0] to pos[3], so both sides must keep this order.
		bundle.putIntArray("position", new int[]{left,top,width,height});
		msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    public static void closeIncludeWebView() {
    	Message msg = mHandler.obtainMessage(CLOSE_INCLUDE_WEBVIEW);
        mHandler.sendMessage(msg);
    }
    public static void createWinWebView(final String url,final int left,final int top,final int width,final int height){
    	Log.e("xyz","xyz---------------"+url);
    	// Uses the same position array layout as openIncludeWebView, but the handler sends it to
    	// createWinWebview.
    	Message msg = mHandler.obtainMessage(CREATE_WIN_WEBVIEW);
    	msg.obj = url; 
    	Bundle bundle = new Bundle();
		bundle.putIntArray("position", new int[]{left,top,width,height});
		msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    public static void removeWinWebView() {
    	Message msg = mHandler.obtainMessage(REMOVE_WIN_WEBVIEW);
        mHandler.sendMessage(msg);
    }
    public static void setVisibleWinWebView(boolean isVisible) {
    	Message msg = mHandler.obtainMessage(SET_VISIBLE_WIN_WEBVIEW);
    	Bundle bundle = new Bundle();
    	// The flag travels in the message Bundle under "isVisible", the key the
    	// SET_VISIBLE_WIN_WEBVIEW branch reads.
    	bundle.putBoolean("isVisible", isVisible);
    	msg.setData(bundle);
        mHandler.sendMessage(msg);
	}
    public static void CopyStringToSystemTable(final String data){
    	// Runs on the UI thread of m_activity, because the clipboard write and the toast must
    	// happen there, while the service itself comes from mContext.
    	m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setText(data);
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void DownloadImage(String data)
    {
    	// The download is handled by BitmapUtil against the activity returned by
    	// BaseActivity.getInstance(), not mContext.
    	BitmapUtil.getBitmap(data, BaseActivity.getInstance());
    }
    
    
    
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that first
     * initializes this class, and handleMessage runs on that thread. Loading the class on the UI
     * thread keeps the dialog and view work on it.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_WEB_DIALOG) {
                // The WebDialog is built once with mContext; later SHOW_WEB_DIALOG messages only
                // load a new URL into it.
                if(dialog==null)
                {
                    dialog=new WebDialog(mContext, R.style.WebDialogThreme);
                }
                dialog.showWebDialog((String) msg.obj);    					
                
            }
            else if (msg.what == SHOW_ONLINE_SERVER_DIALOG) {
            	String url = (String) msg.obj;
            	((BaseActivity) mContext).openOnlineServer(url);
            }
            else if (msg.what == CLOSE_WEB_DIALOG)
            {
        		if (dialog != null) {
        			dialog.dismiss();
        		}
            }
            else if (msg.what == SHOW_EXIT_DIALOG) {
            	// When mContext is an Activity, finishing it is enough. Otherwise the whole
            	// process is killed by its own pid.
            	if(mContext instanceof Activity)
            	{
            		((Activity)mContext).finish();
            	}
            	else
            	{
            		android.os.Process.killProcess(android.os.Process.myPid());  
            	}
            }else if(msg.what == SHOW_TOAST){
                // The earlier toast is cancelled before the new one is made, so rapid calls
                // replace the message instead of queueing several.
                if(toastT != null) toastT.cancel();
                toastT = Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT);
                toastT.show();
            }
            else if(msg.what == SHOW_INCLUDE_WEBVIEW){
            	// pos holds left, top, width and height, in the order openIncludeWebView packed
            	// them.
            	int[] pos  = msg.getData().getIntArray("position");
            	((BaseActivity)mContext).openIncludeWebView((String)msg.obj, pos[0], pos[1], pos[2], pos[3]);
            }
            else if(msg.what == CLOSE_INCLUDE_WEBVIEW)
            {
            	((BaseActivity)mContext).closeIncludeWebView();
            }
            else if(msg.what == UMGAME_AGENT_EVENT)
            {
            	
            }
            else if(msg.what == UMGAME_AGENT_PAGE_VIEW)
            {
            	
            }
            else if(msg.what == STRONG_UPDATE_CLIENT)
            {
            	String apkurl = (String) msg.obj;
            	// A new update manager is built for each STRONG_UPDATE_CLIENT message.
            	QWYXUpdateManager manager = new QWYXUpdateManager(mContext);
				manager.UpdateClient(apkurl);
            }
            else if(msg.what == 106)
            {
            	// Posted only by showPlatPrompt; the byte array is handed to PromptDialog as is.
            	byte[] buf = (byte[]) msg.obj;
            	PromptDialog promptDialog = new PromptDialog(mContext, buf);
            	promptDialog.show();
            }
            else if(msg.what == CREATE_WIN_WEBVIEW)
            {
            	int[] pos  = msg.getData().getIntArray("position");
            	((BaseActivity)mContext).createWinWebview((String)msg.obj, pos[0], pos[1],pos[2],pos[3]);
            }
            else if(msg.what == REMOVE_WIN_WEBVIEW)
            {
            	((BaseActivity)mContext).removeWebview();
            }
            else if(msg.what == SET_VISIBLE_WIN_WEBVIEW)
            {
            	boolean isVisible = msg.getData().getBoolean("isVisible");
            	((BaseActivity)mContext).setVisibleWebview(isVisible);
            }
            // Called after every branch, including codes no branch matches.
            super.handleMessage(msg);
        }
    };
    public static native String GetUserToken();
    
    
	/**
	 * Silently does nothing when the file is absent, leaving all defaults. Parsing stops at the
	 * first exception: a missing or non-numeric "port" leaves later fields unread, and fields
	 * assigned before the failure keep their new values.
	 */
	public static void readIpPortFormConfig()
              {
        String filePath = WebShare.getSdcardPath();
        File file=new File(filePath,IP_CONFIG_FILE);
        if(file.exists())
        {
                  InputStream is=null;
                  try
                  {
                	  Log.e("abc", "isBindMac...");
                      Properties pro = new Properties();
                      is=new FileInputStream(file);
                      pro.load(is);
                      connIP=pro.getProperty("ip");
                      connPort=Integer.parseInt(pro.getProperty("port"));
                      // Boolean.parseBoolean gives false for a missing key. A file without "isout"
                      // therefore switches isOuterNet from true to false, and the file's addresses
                      // are exposed.
                      isOuterNet=Boolean.parseBoolean(pro.getProperty("isout"));
                      isBindMac=Boolean.parseBoolean(pro.getProperty("bindmac"));
                      HotTagUrl = pro.getProperty("hotupdateurl");
                      Api3_net = pro.getProperty("api3_net");
                      Api3_com = pro.getProperty("api3_com");
                      Web3_net = pro.getProperty("web3_net");
                      image3url = pro.getProperty("image3");
                      
                      // Set before the social and other ports are parsed, so it stays true even if
                      // those later keys are missing or invalid.
                      ipconfigisexist=true;
                      // Missing string keys come back null and are turned into "", so the getters
                      // never hand null to native code; SJconnIP and WRCconnIP get no such
                      // default.
                      if(Api3_net==null)
                      {
                    	  Api3_net="";
                      }
                      if(Api3_com==null)
                      {
                    	  Api3_com="";
                      }
                      if(Web3_net==null)
                      {
                    	  Web3_net="";
                      }
                      if(HotTagUrl==null)
                      {
                    	  HotTagUrl="";
                      }
                      if(connIP==null)
                      {
                    	  connIP="";
                      }
                      if(image3url==null)
                      {
                    	  image3url="";
                      }
                      // These four keys are read last. A missing port key throws inside the try,
                      // leaving the SJ and WRC ports at their earlier values.
                      SJconnIP=pro.getProperty("shejiaoip");
                      SJconnPort=Integer.parseInt(pro.getProperty("shejiaoport"));
                      WRCconnIP=pro.getProperty("wanrenchangip");
                      WRCconnPort=Integer.parseInt(pro.getProperty("wanrenchangport"));
                      Log.e("abc", "isBindMac..."+isBindMac+"connIP..."+connIP+"connPort..."+connPort+"isOuterNet..."+isOuterNet+"Api3_net.."+Api3_net+".....Api3_com....."+Api3_com+"SJconnIP..."+SJconnIP+"SJconnPort..."+SJconnPort+"image3url。。。"+image3url+"WRCconnIP..."+WRCconnIP+"WRCconnPort..."+WRCconnPort);
                  } catch (Exception e)
                  {
                  }finally
                  {
                	  // The stream is closed in every path, and a close failure is ignored.
                	  if (is!=null)
                    {
                    	try{
                        is.close();
                    	}catch (IOException e) {}
                    }
                     
                  }
                  
                 
        }
    }
	
 //获取手机事件信息
    public static int getSystemEvent(int msgID){
        // Maps a request code to a value held in AppConfig: 1 gives power, 2 signal and 3 APN
        // type. Code 0 or any other code returns 0.
        int reVlaue = 0;
        switch (msgID) {
        case 0:
        	
            break;
        case 1:
            reVlaue = AppConfig.phonePower;
            break;
        case 2:
            reVlaue = AppConfig.phoneSignal;
            break;
        case 3:
            reVlaue = AppConfig.phoneApnType;
            break;
        default:
            break;
        }
        
        return reVlaue;
    }
	//更新手机事件详细信息
    public static native void updateSystemEvent(int msgID,int vlaue);
	//更新手机电量
	public static native void updatePhonePower(int vlaue);
	
	public static int getisCameraCanUse()
	{
		// Converted to 1 or 0 for native callers.
		return BaseActivity.isCameraCanUse()?1:0;
	}
	
	public static native void onSetMacAdd(String macAdd);
	
	public static native void onUpdateUserData();
	
	public static native void SetThridLoginAT(String at);
	
    public static native void updateDownloadProgress(int thread_id, int progress);
    
    public static native void onSdcardOkay(final int theId,final String thefilepath,final String thedepath);
    
    public static native void onContactsSelected(String selected);
    
    public static void installApk(final String apkFilePath)
    {
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkFilePath),"application/vnd.android.package-archive");
		mContext.startActivity(intent);
    }
    public static native void onDownloadSucc(String mPid);
    
    public static void onGameToPlatEvent(int eventId){
          
    }
    public static void pauseDownload(int threadid)
    {
    	// The download methods forward thread ids unchanged to ExtensionManager, which owns the
    	// download threads started by downloadApk.
    	ExtensionManager.pauseDownload(threadid);
    }
    
    public static void continueDownload(int threadid)
    {
    	ExtensionManager.continueDownload(threadid);
    }

    public static void removeDownloadThread(int threadid)
    {
    	ExtensionManager.deleteDownloadThread(threadid);
    }
    
    public static void ClearAllPauseDownloadThread()
    {
        ExtensionManager.ClearAllPauseDownloadThread();
    }
    
    public static String getDownloadFullPath(int threadid)
    {
    	return ExtensionManager.getDownloadFullPath(mContext,threadid);
    }
    
    public static native void onPlatToGameEvent(int eventId);
    /**
     * Nothing is posted when len is 0 or negative. Otherwise the whole buffer is posted, and len
     * is not used to trim it.
     */
    public static void showPlatPrompt(byte[] buf, int len)
    {
    	
    	if (len > 0) {
    		Message msg = mHandler.obtainMessage(106);
    		msg.obj = buf;
    		mHandler.sendMessage(msg);
		}
    }
    public static native void onPlatPromptEvent(int tag, int type, int reason);
    
    public static native void installMsg(String msgString);
    
    public static native void shareSucc();
    
    public static void shareScreenShot(String imagePath, String name, String shareUrl, String weChatUrl){
    	// A new WebShare is built for each share, using mContext.
    	WebShare webShare=new WebShare(mContext);
        webShare.showShare(imagePath,name,shareUrl, weChatUrl);
    }
    
    public static String getSharePath()
    {
        return WebShare.getIconDir(mContext);
    }
    
    //统计
    public static void analyticsClickEvent(String eventID)
    {
    	AnalyticsUtils.onClickEvent(mContext, eventID);
    	
    }
    
    public static native void PaymentSDKInitOK();
      //sdk初始化
    public static void InitPaymentSDK()
    {
        // Requires m_activity to be a BaseActivity. The code 10 goes to that activity's own
        // handler after 10 ms, not to mHandler, so its meaning is set by BaseActivity.
        BaseActivity act = (BaseActivity) m_activity;
        Message msg = act.mHandler.obtainMessage(10);
        act.mHandler.sendMessageDelayed(msg, 10);
    }
    

    public static void downloadApk(int downloadid,String url)
    {
    	Log.e("downloadApk", "downloadApk url = "+url);
    	ExtensionManager.downloadApk(downloadid, url);
    }
      
    public static void updateMD5Str(String md5Str)
    {
    	// Only stored and logged here; new_ver_app_md5 is public static for other code to read.
    	new_ver_app_md5=md5Str;
    	Log.e("abc", "updateMD5Str..."+new_ver_app_md5);
    }
    
    public static int checkApkExist(String packageName, String className)
    {
    	
    	boolean exists = ExtensionManager.checkApkExist(packageName, className);    	
    	// Converted to 1 or 0 for native callers.
    	return exists?1:0;
    }
    
    public static void runApk(String packageName, String className, String data)
    {
    	ExtensionManager.runApk(packageName, className, data);
    }
    public static void openScanTwoDmnCode()
    {
    	Log.e("ScanTwoDmnCode", "openScanTwoDmnCode enter");
    	// Scan results come back to native code through respScanTwoDmnCodeUrl.
    	BaseActivity.callCsapture();
    }
    public static native void respScanTwoDmnCodeUrl(String url);
    
   
    //判断本应用进程是否处于后台；无法获取上下文时视为后台
    public static boolean isBackground()
    {
		// Returns true when mContext is null. Otherwise it returns true only if this app's process
		// is listed with IMPORTANCE_BACKGROUND, and false when it has any other importance or does
		// not appear in the running list at all.
		if (mContext != null)
        {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            {
                Log.e("mContext", "  isBackground  running..." +appProcess.processName);
                // Processes are matched by name against the package name, so only the main process
                // counts; a process with a suffixed name is never matched.
                if (appProcess.processName.equals(mContext.getPackageName()))
                {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                    {
						Log.i("后台 mContext", appProcess.processName);
						Log.e("mContext", "  isBackground  true");
                        return true;
                    }
                    else
                    {
                        Log.i("前台 mContext", appProcess.processName);
						Log.e("mContext", "  isBackground  false..." +mContext.getPackageName());
                        return false;
                    }
                }
            }
            return false;
        }
        else
        {
            Log.e("mContext == null", "mContext == null  isBackground");
        }
        return true;
    }
    
    public static boolean isCheckPermission(String permisStr)
    {
        // Delegates to BaseActivity.isCheckPermission with the permission string unchanged.
        return BaseActivity.isCheckPermission(permisStr);
    }
    /**
     * Java-to-native entry points; their bodies live in the native library, so signatures must
     * match the native side exactly.
     */
    public static native void SendUserData(AccountItem2.UserMsgList userMsgList);
    public static native void closeRecommActWindow();
    public static native void requestCSoftInfo(CSoftInfo softInfo);
    public static native void test();
    public static native void testSendSMS(String number, String content);
}
