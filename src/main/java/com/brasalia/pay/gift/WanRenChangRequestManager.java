/*
 * Fetches the gift goods list from the pay server on a background thread and stores the result in
 * shared static fields. getInstance records the context and returns the single instance.
 * wanRenChangInit clears goodsItemList and runs exec on a new thread. exec sends a GET query built
 * from the current GameInfo and the app package name, then parses the JSON reply. On status 0 it
 * sets main_signtype and appends one GoodsItem per list entry, each holding one SubScript per
 * payment entry. Both static fields are written from that worker thread with no locking.
 */
package com.brasalia.pay.gift;

import android.content.Context;
import android.text.TextUtils;

import com.brasalia.pay.model.GameInfo;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.PayWay;
import com.brasalia.pay.model.SubScript;
import com.brasalia.pay.provider.GameInfoProvider;
import com.brasalia.pay.utils.HttpConfig;
import com.brasalia.pay.utils.HttpRequest;
import com.brasalia.pay.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WanRenChangRequestManager {

	public static final int PID = 2;
	
	private static WanRenChangRequestManager instance;
	private static Context context;
	
	/*主支付签名类型，未获取到时为-1*/
	public static int main_signtype = -1;
	
	/*商品信息列表*/
	public static List<GoodsItem> goodsItemList = new ArrayList<GoodsItem>();
	
	/*网络接口*/
	public static final String KEY_PAY_HTTP = "pay3_net_wanrenchang";
	
	private static final String IP = "pay.example";
	private static final String PORT = "80";
	
	public static String payUrl = "http://" + IP +":" + PORT + "/api/do.php";
	
	private static final String PAY_URL = "http://" + IP +":" + PORT + "/api/do.php";
	
	private WanRenChangRequestManager(){
		
	}
	
	/**
	 * Every call replaces the static context, even when the instance already exists, so exec reads
	 * the package name from the context passed most recently.
	 */
	public static WanRenChangRequestManager getInstance(Context context){
		WanRenChangRequestManager.context = context;
		if (instance == null) {
			instance = new WanRenChangRequestManager();
		}
		
		return instance;
	}
	
	//在后台线程中拉取礼包商品列表
	public void wanRenChangInit(){
		// The list is cleared on the worker thread just before the request. If the reply cannot be
		// parsed as JSON, the list stays empty. Items added before a later exception are kept.
		new Thread(){
			@Override
			public void run(){
				//清空商品列表
				WanRenChangRequestManager.goodsItemList.clear();
				//执行请求
				exec();
			}
		}.start();
	}
	
	private void exec(){
		
		HttpConfig config = HttpConfig.getInstance();
		config.setConfig(5000, 5000, 2);
		
		String tempResult = null;
		HttpRequest req = null;
		//请求礼包列表
		HashMap<String, String> params = new HashMap<String, String>();
		// A null GameInfo throws here before any request is made, ending the worker thread.
		GameInfo g = GameInfoProvider.getInstance().getGameInfo();
		params.put("cmd", "giftlist");
		params.put("cid",g.getCid()+"");
		params.put("scid", g.getScid()+"");
		params.put("gid", g.getGameid()+"");
		params.put("ver", g.getGamever());
		params.put("os", 2+"");
		params.put("pkg",context.getPackageName());
		params.put("uid", g.getUid()+"");
		params.put("format","json");
		// If either exception is caught, tempResult stays null, the JSON parse below fails, and
		// exec returns.
		try{
			req = new HttpRequest();
			tempResult = req.setMethod("GET").setCharset("utf-8")
					.setUrl(payUrl).setParams(params).exec().getResponseString();
		}catch(ParseException e){
			LogUtil.e(e);
		}catch(IOException ex){
			LogUtil.e(ex);
		}
		LogUtil.d("WanRenChang json:" + tempResult);
		
		//请求结果处理
		int status = -1;
		String statusnote; 
		
		JSONObject jsonObj = null;
		try{
			jsonObj = new JSONObject(tempResult);
		}catch(Exception e){
			LogUtil.e(e);
			return;
		}
			
		// status stays -1 when the key is missing or is not an int, and -1 is handled like any
		// other nonzero status.
		if(jsonObj.has("status")){
			try{
				status = jsonObj.getInt("status");
			}catch(JSONException e){
				//解析失败时保持status为-1
			}
		}
		statusnote = jsonObj.optString("statusnote");
	
		// On a nonzero status nothing is parsed, so the list stays empty and main_signtype keeps
		// its old value.
		if(status != 0){	
			TextUtils.isEmpty(statusnote);
		}else{//执行到这,status=0
			// A missing data object gives null here, and the next call then throws into the catch
			// below.
			JSONObject dataObj = jsonObj.optJSONObject("data");
			// An empty main_signtype gives -1, "3" gives 3, and a non-numeric string gives
			// optInt's default of 0.
			try{
			//获得签名标志
			main_signtype = !dataObj.optString("main_signtype").equals("")  
											&& dataObj.optString("main_signtype")!=null ?
											dataObj.optInt("main_signtype") : -1;
			// optString returns the array's JSON text, so list may be either an array or a string
			// holding one. A missing list gives "", which the JSONArray constructor rejects.
			String jContent = dataObj.optString("list");
		
			JSONArray jsonArray = new JSONArray(jContent);
			for(int i = 0; i < jsonArray.length();i++){
				
				JSONObject goodsObject = jsonArray.getJSONObject(i);
				
				//商品ID
				int shopid = goodsObject.optInt("id");
				//花费点数
				int pointValue = goodsObject.optInt("name_value");
				//获得商品名称
				String goodsName = goodsObject.optString("name");
				
				// Fields that are missing default to 0 or "".
				GoodsItem goodsItem = new GoodsItem(shopid,pointValue,goodsName);
				
				String payment = goodsObject.optString("payment");
				
				//payment 是一个数组
				JSONArray payJsonArray = new JSONArray(payment);
				for(int j = 0; j < payJsonArray.length();j++){
					
					JSONObject payObject = payJsonArray.getJSONObject(j);
					int signtype = payObject.optInt("signtype");
					int radio = payObject.optInt("radio");
					
					// The icon id -1 matches none of SubScript's ICON_ID constants. The radio
					// value is stored as the ratio.
					SubScript subScript = new SubScript(new PayWay(signtype), -1, radio);
					
					//加入商品信息
					goodsItem.addSubScriptWithPayWay(subScript);
				}
				
				//加入到商品信息列表
				goodsItemList.add(goodsItem);
			}
		}	catch(Exception e){
				// Any parse error resets the sign type to -1, but goods already added stay in
				// goodsItemList.
				main_signtype = -1;
				LogUtil.e(e);
			}
		}
	}
}
