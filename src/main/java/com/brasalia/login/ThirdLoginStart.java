/*
 * Drives a third-party login: one shared instance holds the context and login type, and it passes
 * SDK init, the login screen, logout and exit on to a ThirdLoginListener. requestToken starts a
 * ThirdPartyHttpConnector worker and queues a GET for an entry list. login3irHandler gets each
 * reply on the thread that built the instance, picks one listed url at random, then queues a
 * signed gettoken request and reports the result to native code through PayListener. A network or
 * data error shows a dialog whose retry re-queues the stage that failed.
 */
package com.brasalia.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.brasalia.pay.PayListener;
import com.brasalia.pay.Result;
import com.brasalia.pay.jni.MingyouPay;
import com.brasalia.pay.model.GameInfo;
import com.brasalia.pay.provider.GameInfoProvider;
import com.brasalia.pay.utils.AppConfig;
import com.brasalia.pay.utils.CenterUrlHelper;
import com.brasalia.pay.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginStart {

	private static final String TAG = "ThirdLoginStart";
	public static final int HANDLER_PROGRESS = 1004;
	public static final int HANDLER_LOGOUT = 119;
	
	public static String ACCOUNT_THIRD = "";
	public static boolean isSwitchAcc = false;
	private static ThirdLoginStart instance = null;
	private Context mcontext;
	String type;
	ThirdPartyHttpConnector httpConnector = null;
	List<String> getTokenUrlLst = new ArrayList<String>();
	DataReq urlReq = null;
	DataReq tokenReq = null;
	String gid = "10022";
	String sid = "0";
	String uid;
	String token;
	String msg;
	String method = "gettoken";
	private ProgressDialog mProgress = null;
	
	public static final int GETURL = 301;
	public static final int GETTOKEN = 302;
	/**
	 * This status value marks a token reply as successful; a reply with no status is mapped to -1,
	 * so it never matches.
	 */
	static int GETTOKENSUSCCEED = 0;
	String trdUrl = "http://entry.example/get_third_entry.php";
	private boolean isNeedBind = false;
	private SharedPreferences hasnativeusr = null;
	
	private ThirdLoginListener thirdLoginListener;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the instance, so
	 * replies posted from the connector's worker thread run there and can show dialogs and update
	 * fields.
	 */
	public Handler login3irHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ThirdPartyHttpConnector.DATARESPONSE:
				// arg1 holds the tag of the DataReq that produced the reply, so the entry-list and
				// token replies share one message type.
				if (msg.arg1 == GETURL) {
					getTokenUrlLst = getTagMultiStr(msg.getData().getString("data"), "url");
					// No url attribute in the entry reply ends this stage with a data-error dialog
					// whose retry asks for the entry list again.
					if (getTokenUrlLst.isEmpty()) {
						DataErrTip(-1, "没有可用的登录地址", GETURL);
						break;
					}
					Random random = new Random();
					// nextInt() can be negative, so the remainder can be too and is flipped; e.g.
					// with three urls, -7 % 3 gives -1, which becomes index 1.
					int index = random.nextInt() % getTokenUrlLst.size();
					if(index < 0)index = -index;
					Log.e(TAG, "index = " + index);
					Log.e(TAG, "gettokenurl is=" + getTokenUrlLst.get(index));
					// The url is switched before the token request is queued, so the worker sends
					// that GET to the chosen entry.
					httpConnector.setHttpurl(getTokenUrlLst.get(index));
					getTokenReq();
				} else if(msg.arg1 == GETTOKEN){
					int status;
					String dat = msg.getData().getString("data");
					String code = getTagStr(dat, "status");
					if(code.equals(""))status = -1;
					else status = Integer.parseInt(code);
					if(status == GETTOKENSUSCCEED){
						// On success the progress dialog closes and the worker is told to stop;
						// each requestToken call builds its own connector.
						if(isNeedBind)hasnativeusr.edit().putString("isbindusr", "isbindusr").commit();
						
						closeProgress();

						//销毁链接资源
						httpConnector.shutdown();
						httpConnector=null;
						token = getTagStr(dat, "token");
						// Code 101 reports success with the token; 103 below reports failure with
						// the server's msg text and whatever token the field still holds.
						PayListener.nativeOnSDKLoginWrapper(new Result(101), token);
					}
					else{
						String errMsg = getTagStr(dat, "msg");
						DataErrTip(status, errMsg, GETTOKEN);
						PayListener.nativeOnSDKLoginWrapper(new Result(103, errMsg), token);
					}
				}
				break;
			case ThirdPartyHttpConnector.NETERR_:
				NetErrTip(msg);
				break;
			case HANDLER_PROGRESS: {
				closeProgress();
				// This runs whenever a login round starts; any earlier dialog is closed first, so
				// mProgress holds only one.
				mProgress = showProgress(mcontext, null, "正在登录, 请稍候...", false, true);
				break;
			}
			case HANDLER_LOGOUT:
				((Activity) mcontext).finish();
			    android.os.Process.killProcess(android.os.Process.myPid());
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Keeps one shared instance; each call replaces its context and type, so later dialogs and
	 * listener calls use the newest ones.
	 */
	public static void createInstance(Context context, String type) {
		if (instance == null) {
			instance = new ThirdLoginStart();
		}
		instance.mcontext = context;
		instance.type = type;		
	}
	
	/**
	 * Throws unless createInstance has run with a non-null context and type.
	 */
	public static ThirdLoginStart getInstance() {
		if(instance == null) {
			throw new RuntimeException("ThirdLoginStart's instance can't be null!");			
		} else if(instance.mcontext == null) {
			throw new RuntimeException("ThirdLoginStart's Context can't be null!");			
		} else if(instance.type == null) {
			throw new RuntimeException("ThirdLoginStart's loginType can't be null!");			
		}
		return instance;
	}
	
	/**
	 * 在activity中调用的初始化
	 */
	public void initInActivity(ThirdLoginListener thridLoginListener) {
		// Must run before showThirdLogin, logoutSDK and exitGame, which call the listener without
		// a null check.
		this.thirdLoginListener = thridLoginListener;
		initSDK();
	}
	
	/**
	 * 初始化SDK
	 */
	private void initSDK() {
		this.thirdLoginListener.onInitSDK(mcontext);
	}
	
	/**
	 * 显示游戏第三方登陆提示框
	 * @param flag
	 */
	public void showThirdLogin(int flag) {
		LogUtil.d("showThirdLogin(" + flag + ")");
		// e.g. flag 3 has bit 0 set and returns at once, while flag 2 opens the third-party login.
		if(LoginFlag.isIgnoreLogin(flag)) {
			return;
		}else {
			this.thirdLoginListener.onShowThridLogin(mcontext);
		}
	}	
	
	/**
	 * 根据第三方Sdk返回的oid串鉴权换token，登陆用
	 * @param oid
	 */
	@SuppressLint("ShowToast")
	public void requestToken(String oid) {
		// A null or empty oid is refused with a toast and an immediate failure result, and no
		// network call is made.
		if (oid == null || oid.length() < 1) {
			Toast.makeText(mcontext, "登陆参数异常", Toast.LENGTH_SHORT).show();
			PayListener.nativeOnSDKLoginWrapper(new Result(103, "登陆参数异常"), "");
			return;
		}
		uid = oid;
		httpConnector = new ThirdPartyHttpConnector(trdUrl, login3irHandler);
		getUrlReq();	
	}
		
	/**
	 * 注销管理，
	 * 收到注销回调函数，调用接口
	 * @param status
	 * @param changeUser
	 */
	public void handleLogout(int status, boolean changeUser){		
		// The incoming status goes on only as text in arg; the Result code is remapped to 104 when
		// switching user, 105 otherwise, and 100 whenever third-party login is off. E.g.
		// handleLogout(7, true) with third login on sends Result(104) with "7".
		String arg = "" + status;
		if(!changeUser)
			status = 105;
		else
			status = 104;
		if(!AppConfig.isThirdLogin)
			status = 100;
		PayListener.nativeOnSDKLogoutWrapper(new Result(status), arg);
	}
	
	private void getUrlReq() {
		// The progress message is posted first so the dialog is up before any reply; the GETURL
		// request carries no data, so the worker fetches the entry url with no query.
		login3irHandler.sendMessage(
				login3irHandler.obtainMessage(HANDLER_PROGRESS));		
		urlReq = new DataReq(null, GETURL);
		httpConnector.addEvent(urlReq);
	}
	
	private void getTokenReq() {
		tokenReq = new DataReq(getTokenUrlParam(uid), GETTOKEN);
		
		//记事本配置ip
		if (!AppConfig.isOuterNet()) {
			String httpUrl = AppConfig.readPropertyValue("reqUrl");
			httpConnector.setHttpurl(httpUrl);
		}
		
		httpConnector.addEvent(tokenReq);
	}
	
	private String getTokenUrlParam( String uid) {
		// The result is the query string followed by "&sig=" and the digest; the worker appends it
		// to the url after "?".
		String params = getParamsStr(uid);
		String sign = getSign(params);
		return params + sign;
	}
	
	protected String getParamsStr(String uid) {
		
		// 读取动态参数
		GameInfo g = GameInfoProvider.getInstance().getGameInfo();
        
        StringBuffer sb = new StringBuffer();
        sb.append("method=").append(method);		
        sb.append('&').append("pid=").append(AppConfig.plat_id); 
        sb.append('&').append("cid=").append(g.getCid());
        sb.append('&').append("scid=").append(g.getScid());
        sb.append('&').append("oid=").append(uid);
        sb.append('&').append("sid=").append(sid);
        sb.append('&').append("gid=").append(gid);
        sb.append('&').append("ext=").append("");
        sb.append('&').append("type=").append(type);
        sb.append('&').append("gameid=").append(g.getGameid());
        sb.append('&').append("format=").append("xml");
        return sb.toString();
	}
	
	private static String getSign(String params) { 
		// The pairs are sorted as plain strings and joined with no separators, then the fixed
		// suffix is appended before the MD5 is taken; for the fields built above, the order is
		// cid, ext, format, gameid, gid, method, oid, pid, scid, sid, type.
		String[] pairs = params.split("&");
		Arrays.sort(pairs);
		
		StringBuffer sb = new StringBuffer();
        for(int i = 0; i < pairs.length; i++){
            sb.append(pairs[i]);
        }
        sb.append("secret=%s");

	 	StringBuffer result_sb = new StringBuffer();
	    result_sb.append("&sig=");
	    result_sb.append(CenterUrlHelper.md5(sb.toString()));

	    return result_sb.toString();
	 } 
	
    /**
     * Returns the text between the first tag=" and the next quote, or "" when the tag text does
     * not occur after the first character; e.g. status="0" gives "0".
     */
    protected String getTagStr(String outstr, String tag){
		String value = "";
		int beginIndex, endIndex;
		if(outstr.indexOf(tag) > 0){
			beginIndex = outstr.indexOf(tag + "=\"") + (tag + "=\"").length(); 
			outstr = outstr.substring(beginIndex, outstr.length());
			endIndex = outstr.indexOf("\"");
			value = outstr.substring(0, endIndex);
		}
		return value;
	}
    
    /**
     * Does nothing when no dialog is held; an error from dismiss is only printed, so the error
     * handling that called it can go on.
     */
    void closeProgress() {
		try {
			if(mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public static ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}
	
	/**
	 * A queued request: data is the query string, or null for a plain GET of the current url, and
	 * tag comes back in Message.arg1.
	 */
	class DataReq implements ThirdPartyIRequest{
		
		String data;
		int tag;
		
		DataReq(String data, int tag){
			this.data = data;
			this.tag = tag;			
		}
		
		@Override
		public String getData() {
			return data;
		}

		@Override
		public int getTag() {
			return tag;
		}
		
	}
	
	/**
	 * Exit finishes the Activity; retry re-queues the stage named by retTag on the existing
	 * connector.
	 */
	protected void DataErrTip(int errtag, String errMsg, int retTag){
		closeProgress();

		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		builder.setTitle("数据错误");	
		builder.setMessage(errMsg);
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
				((Activity) mcontext).finish();
			}
		});
		builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
				if(retTag == GETURL)
					getUrlReq();
				if(retTag == GETTOKEN)
					getTokenReq();
			}
		});
		AlertDialog loginAlert=builder.create();
		loginAlert.show();
	}
	

	protected void NetErrTip(Message msg){
		// arg1 is the tag of the failed request and arg2 the connector's error code, which is
		// shown in the message; an unknown code leaves the dialog without a message.
		final int retTag = msg.arg1;
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		builder.setTitle("网络错误");	
		
		switch(msg.arg2){
		case ThirdPartyHttpConnector.NETERR_CONNECTTIMEOUT:
			builder.setMessage("您的网络不稳定，无法建立连接，请修复您的网络环境(" + msg.arg2 + ")");
			break;
		case ThirdPartyHttpConnector.NETERR_READTIMEOUT:
			builder.setMessage("您的网络环境不稳定，数据无法获取，请修复您的网络环境(" + msg.arg2 + ")");
			break;
		case ThirdPartyHttpConnector.NETERR_CLIENTPROTOCOL:
			builder.setMessage("您的数据有异常，请联系客户电话 0000-00000000(" + msg.arg2 + ")");
			break;
		case ThirdPartyHttpConnector.NETERR_SOCKETEXPCEPT:
			builder.setMessage("您的网络有错误，请修复您的网络环境(" + msg.arg2 + ")");
			break;
		case ThirdPartyHttpConnector.NETERR_IOEXCEPT:
			builder.setMessage("您的网络不稳定，请修复您的网络环境(" + msg.arg2 + ")");
			break;
		default:
			break;
		}		
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
				((Activity) mcontext).finish();
			}
		});
		builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();	
				if(retTag == GETURL)
					getUrlReq();
				if(retTag == GETTOKEN)
					getTokenReq();
			}
		});
		AlertDialog loginAlert=builder.create();
		loginAlert.show();
	}
	

	/**
	 * Each pass cuts the text just past the opening quote, so every tag=" occurrence is collected
	 * in order; e.g. url="a" url="b" gives [a, b].
	 */
	protected List<String> getTagMultiStr(String outstr, String tag){
		List<String> lstStr = new ArrayList<String>();
		String tagStr;
		int beginIndex, endIndex;
		while(outstr.indexOf(tag) > 0){
			beginIndex = outstr.indexOf(tag + "=\"") + (tag + "=\"").length(); 
			outstr = outstr.substring(beginIndex, outstr.length());
			endIndex = outstr.indexOf("\"");
			tagStr = outstr.substring(0, endIndex);
			lstStr.add(tagStr);
		}
		return lstStr;
	}
	
	// -------------------------------logout
	/**
	 * Hook Method
	 */
	public void logoutSDK() {
		this.thirdLoginListener.onLogoutSDK(mcontext);
	}
	
	// ------------------------------exit 
	/**
	 * 退出游戏
	 */
	public void exitGame() {
		this.thirdLoginListener.onExitGame(mcontext);
	}
	
	/**
	 * 退出回调，通知游戏
	 * @param is3rdExiterProvide 是否提供退出对话框
	 * @param isGameContinue 用户是否游戏继续
	 */
	public void onExitGame(boolean is3rdExiterProvide, boolean isGameContinue) {
		// The operator code is 2 when the player goes on and 1 when they quit; it is sent only
		// when the third party provided the exit dialog.
		int userOperator;
		if(isGameContinue) {
			userOperator = 2;
		}else {
			userOperator = 1;
		}
			
		//series data
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("is3rdExiterProvide", is3rdExiterProvide);
			if(is3rdExiterProvide)
				jobj.put("userOperator", userOperator);
		} catch (JSONException e) {
			LogUtil.e(e);
		}

		//game clean & exit
		if(is3rdExiterProvide && !isGameContinue) {
			MingyouPay.getMingyouPayListener().destroyGame();
		}
		
		LogUtil.d("nativeOnExitGame() " + jobj.toString());
		MingyouPay.nativeOnExitGame(jobj.toString());
	}
	
	/**
	 * the interface while the third login is needed!
	 * @see AppConfig#isThirdLogin 
	 *
	 */
	public interface ThirdLoginListener {
	
		/**
		 * 初始化第三方SDK
		 * @param context
		 */
		void onInitSDK(Context context);
		
		/**
		 * 显示第三方登录界面
		 * @param context
		 */
		void onShowThridLogin(Context context);
		
		/**
		 * 注销登录接口
		 * @param context
		 */
		void onLogoutSDK(Context context);
		
		/**
		 * 退出游戏接口
		 * @param context
		 */
		void onExitGame(Context context);
	}
}
