/*
 * Java side of a native HTTP client, run as a lazily created singleton. GetHttpClient and
 * PostHttpClient add stored cookies as a header and call the native HttpClient method.
 * httpCallback takes the response as byte pieces and keeps them as lowercase hex until a piece
 * marked end-of-stream arrives. It then splits the hex at CRLFCRLF into headers and body, parses
 * the headers into resultCode and responseHeaders, and saves cookies. A 302 with a Location header
 * is followed as a new GET. Otherwise the body goes to responseText or responseBodyFile, depending
 * on Content-Type. Results stay in fields until a later response replaces them and are read
 * through the getters.
 */
package com.mk.pay.utils.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.mk.pay.utils.LogUtil2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpJni {
	/**
	 * Set once, so the Context from the first getInstance call is kept and later contexts are
	 * ignored.
	 */
	private static HttpJni instance = null;
	private Context context;
	/**
	 * Lowercase hex from bytesToHexString, which is why the split looks for "0d0a0d0a" in
	 * lowercase.
	 */
	private String receivedHex = "";// 收到的hex
	private int resultCode = 0;// http请求返回代码
	private boolean readComplete = true;// 读取数据完毕
	private String currentUrl; //当前请求的url地址

	public static final String HTTP_POST_DATA_JSON = "json";
	public static final String HTTP_POST_DATA_XML = "xml";
	public static final String HTTP_POST_DATA_TEXT = "text";
	public static final String HTTP_POST_DATA_FORM = "x-www-form-urlencoded";
	
	
	public static final int HTTP_GET = 0;
	public static final int HTTP_POST = 1;
	// 加载jni类库
	static {
		// This runs at class initialization, before any native HttpClient call. If the library
		// cannot load, the class fails to initialize.
		System.loadLibrary("MKPayUtils");
	}

	/**
	 * 获取单例
	 */
	 public static HttpJni getInstance(Context context){
		 // Checked twice, so that only the first caller to take the lock constructs the instance.
		 if (instance == null){
			 synchronized (HttpJni.class) {
				 if (instance == null){
					 instance = new HttpJni(context);
				 }
			 }
		 }
		 return instance;
	 }

	private HttpJni(Context context){
		this.context = context;
		// 初始化cookie同步
		CookieSyncManager.createInstance(this.context.getApplicationContext());
	}

	/**
	 * 正则-- 返回第一个匹配的String
	 */
	public static String RegexGetStr(String str, String pattern){
		String return_str = null;
		try {
			Matcher matcher = Pattern.compile(pattern).matcher(str);
			if (matcher.find()) { 
				// When the pattern has a group, group 1 is returned. For example, "HTTP/\d.\d
				// (\d+)" on "HTTP/1.1 302 Found" gives "302". If there is no match, or any
				// exception occurs, the result is null.
				if (matcher.groupCount() > 0){
					return_str = matcher.group(1).trim();
				} else {
					return_str = matcher.group().trim();
				}
			}
		} catch (Exception e) { 
			return_str = null;
		} 
		return return_str;
	}

	/**
	 * 正则-- 返回ArrayList
	 */
	public static ArrayList RegexGetList(String sInput, String sRegex) {
		ArrayList list = null;
		try {
			Pattern pattern = Pattern.compile(sRegex);
			Matcher matcher = pattern.matcher(sInput);
			list = new ArrayList();
			
			// Each match becomes a list of groups 1..n, or the whole match if the pattern has no
			// groups. For example, the header regex on "Location: /a" yields ["Location", " /a"].
			while (matcher.find()) {
				List item = new ArrayList();
				if (matcher.groupCount() == 0){
					item.add(matcher.group());
				} else {
					for (int i=1; i<=matcher.groupCount(); i++){
						item.add(matcher.group(i));
					}
				}
				list.add(item);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 16进制字符转数值
	 */
	private static byte hexCharValue(char hex) {
		// The index in the uppercase digit string is the nibble, so 'A' gives 10.
		return (byte) "0123456789ABCDEF".indexOf(hex);
	}

	/**
	 * 16进制转byte[]
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// 空字符返回null
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// 大写化字符串
		hexString = hexString.toUpperCase();
		// 字符串长度应该是偶数
		int length = hexString.length() / 2;
		// 将字符串转换成字符数组来判断
		char[] hexChars = hexString.toCharArray();
		// 将字符数组中每2个char 转换成1个byte
		byte[] d = new byte[length];
		// An odd length drops the last character, so "ABC" gives the single byte 0xAB.
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			// For example, "7F" gives 7<<4 | 15 = 0x7F.
			d[i] = (byte) (hexCharValue(hexChars[pos]) << 4 | hexCharValue(hexChars[pos + 1]));
		}
		return d;
	}

	/** 
	 * java jni 数据转换  byte[] to hex
	 */
	public static String bytesToHexString(byte[] src) {     
		StringBuilder stringBuilder = new StringBuilder("");

		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// The mask keeps bytes in 0..255, so -1 gives "ff". Single digits are padded, so 5
			// gives "05".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v); 
			if (hv.length() < 2) {
				stringBuilder.append(0); 
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	//http回调 必须 必须 必须要public
	private HashMap responseHeaders = new HashMap();// 服务器返回的头文件
	/**
	 * Counts the consecutive 302s followed for the current request.
	 */
	private int redirectCount=0;
	/**
	 * Pieces are kept until the end-of-stream one, then parsed (readComplete); the redirect (also at
	 * its limit), no-body and body paths clear receivedHex so the next response starts empty.
	 */
	public void httpCallback(byte[] data, boolean endofStream){
		String hex = bytesToHexString(data);

		if (endofStream){//最后一次（或只获取到一次）数据
			receivedHex += hex;
			readComplete = true;
		} else if (endofStream == false){//数据分多次返回
			receivedHex += hex;
			readComplete = false;
		}

		// 完整数据应该是以"0d0a0d0a"为分隔符的，前面为头文件，后面为输出内容
		if (readComplete){     
			// With a limit of 2, only the first blank line splits, so a body that contains
			// CRLFCRLF stays whole.
			String[] arr = receivedHex.split("0d0a0d0a", 2);
			if(TextUtils.isEmpty(receivedHex)){
				readComplete = true;
				receivedHex="";
				return;
			}
			byte[] header_bytes = hexStringToBytes(arr[0]);
			// Header bytes are decoded with the platform default charset.
			parseResponseHeaders(new String(header_bytes));

			// Only 302 is followed, and always as a GET; redirectCount counts one request's
			// redirects and resets on its last response, or once it reaches 20 (that 302 is not followed).
			if (resultCode != 302) redirectCount = 0;
			if (resultCode == 302 && responseHeaders.containsKey("Location")){//重定向
				if(redirectCount<20){
					redirectCount++;
					currentUrl = (String)responseHeaders.get("Location");
					receivedHex = "";
					readComplete = true;
					// Called directly, it replaces currentUrl and sends the stored cookies for the
					// new URL.
					GetHttpClient(currentUrl);
				}else{
					redirectCount=0;
					readComplete = true;
					receivedHex = "";
				}

			} else if (arr.length < 2){//没有body数据
				readComplete = true;
				receivedHex = "";
			} else {

				// Without Content-Type, neither body field is updated. Text or json types are
				// decoded as UTF-8; every other type is kept as raw bytes.
				if(responseHeaders.containsKey("Content-Type")){
					// 根据不同类型,输出不同数据
					if(((String)responseHeaders.get("Content-Type")).contains("text") || 
							((String)responseHeaders.get("Content-Type")).contains("json")){
						this.responseBodyFile = null;	
						try {
							responseText = TextUtils.isEmpty(arr[1]) ? "" : new String(hexStringToBytes(arr[1]), "utf-8");
							LogUtil2.debug("ly_debug", responseText);
						} catch (UnsupportedEncodingException e) {
							responseText = null;
							e.printStackTrace();
						}

					} else {
						// responseText keeps its earlier value on this path.
						this.responseBodyFile = hexStringToBytes(arr[1]); 
					}					
				}
				readComplete = true;
				receivedHex = "";
			}
		}
	}


	/**
	 * 解析返回的http头文件
	 */
	private void parseResponseHeaders(String response) {
		// Captures the status code, such as "200" from "HTTP/1.1 200 OK". If there is no status
		// line, the method returns early, leaving resultCode and the headers from the previous
		// response.
		String code_regex = "HTTP/\\d.\\d (\\d+)";
		String resultValue = RegexGetStr(response, code_regex);
		if(TextUtils.isEmpty(resultValue))return;
		resultCode = Integer.parseInt(resultValue);

		// The name is letters and hyphens. The value runs from the colon to the line end,
		// including any leading space.
		String headers_regex = "([a-zA-Z-]+):([^\r\n]+)";
		ArrayList headers_arr = RegexGetList(response, headers_regex);
		String cookies = "";

		for (int h=0; h < headers_arr.size(); h++) {
			List list = (List) headers_arr.get(h);
			// Multiple Set-Cookie headers are joined, keeping only the text before the first ';'
			// of each. For example, "a=1; Path=/" and "b=2" give " a=1; b=2;".
			if (((String)list.get(0)).trim().equals("Set-Cookie")){
				// 支持cookie多次返回
				String cookie = (String)list.get(1);
				if (cookie.indexOf(";") < 0){
					cookie += ";";
				}
				String[] cookie_arr = cookie.split(";");
				cookies += cookie_arr[0] + ";";
			} else {
				responseHeaders.put(list.get(0), list.get(1));
			}
		}
		// Cookies are saved under currentUrl, which the request methods or a redirect set before
		// the native call.
		if (!TextUtils.isEmpty(cookies)){
			responseHeaders.put("Set-Cookie", cookies);
			// 保存cookie
			CookieStore.saveCookies(currentUrl, cookies);
		}
		return ;
	}

	private String responseText;
	private byte[] responseBodyFile;

	// 调用此方法后，native那边就开始发送请求
	public native int HttpClient(Context c, String url, int method, String postData, String httpHeader);

	/**
	 * get请求
	 */
	public synchronized void GetHttpClient(String url) {
		GetHttpClient(url, null);
	}

	/**
	 * get请求
	 */
	public synchronized void GetHttpClient(String url, HeaderBuilder headerBuilder){
		// currentUrl is set before the native call so that parsing the response stores new cookies
		// against this URL.
		String cookies = CookieStore.getCookies(url);
		currentUrl = url;
		cookies = cookies==null?"":cookies;//防止null

		if (headerBuilder == null){
			headerBuilder = new HeaderBuilder();
		}
		if (!TextUtils.isEmpty(cookies)){
			headerBuilder.addHeader("Cookie", cookies);
		}
		// A GET sends empty post data.
		HttpClient(context, url, HTTP_GET, "", headerBuilder.build());
	}

	/**
	 * post请求
	 */
	public synchronized void PostHttpClient(String url, String postData) {
		// Defaults the body type to json.
		PostHttpClient(url, postData, HTTP_POST_DATA_JSON, null);
	}

	/**
	 * post请求
	 */
	public synchronized void PostHttpClient(String url, String postData, String dataType){
		PostHttpClient(url, postData, dataType, null);
	}

	/**
	 * post请求
	 */
	public synchronized void PostHttpClient(String url, String postData, String dataType, HeaderBuilder headerBuilder){
		String cookies = CookieStore.getCookies(url);
		currentUrl = url;
		cookies = cookies==null?"":cookies;//防止null

		if (headerBuilder == null){
			headerBuilder = new HeaderBuilder();
		} 
		if (!TextUtils.isEmpty(cookies)){
			headerBuilder.addHeader("Cookie", cookies);
		}
		// dataType is appended to "application/", so HTTP_POST_DATA_FORM gives
		// application/x-www-form-urlencoded.
		headerBuilder.addHeader("Content-Type", "application/"+dataType);
		HttpClient(context, url, HTTP_POST, postData, headerBuilder.build());
	}

	public String getResponseBody() {
		// Returns null before any text body has been read, or if UTF-8 decoding failed; otherwise
		// returns the text trimmed.
		if(responseText == null) return null;
		return responseText.trim();
	}

	public byte[] getResponseBodyFile(){
		return responseBodyFile;
	}

	public HashMap getResponseHeaders() {
		// Returns the map itself. Entries from earlier responses remain until a later header of
		// the same name overwrites them.
		return responseHeaders;
	}

	public int getResultCode() {
		// Stays 0 until a status line has been parsed.
		return resultCode;
	}

}
