/*
 * Runs HTTP GET requests one at a time on a worker thread that the constructor starts. Callers
 * queue ThirdPartyIRequest objects with addEvent, and the worker waits on this object's monitor
 * for them. It sends the request at the head of the queue to the current url and posts a
 * DATARESPONSE message with the body or a NETERR_ message with an error code, both carrying the
 * request's tag in arg1. shutdown ends the loop after the current request and closes the client's
 * connections.
 */
package com.brasalia.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ThirdPartyHttpConnector implements Runnable{
	
	private static final String TAG = "HttpConnector";

	public final static int NETERR_ = 911;
	public final static int NETERR_CONNECTTIMEOUT = 912;
	public final static int NETERR_READTIMEOUT = 913;
	public final static int NETERR_CLIENTPROTOCOL = 914;
	public final static int NETERR_SOCKETEXPCEPT = 915;
	public final static int NETERR_IOEXCEPT = 916;

	public final static int DATARESPONSE = 300;
	
	private HttpClient httpClient;
	
	private HttpGet httpGet = null;
	
	private String httpUrl;
	
	private Handler handler;
	
	private Vector<ThirdPartyIRequest> events;

	private boolean isStart = true;
	
	private ThirdPartyIRequest curReq = null;
	
	/**
	 * Connect timeout is 15 s and read timeout 30 s, and redirects are followed; the thread starts
	 * before the constructor returns and waits on the empty queue.
	 */
	public ThirdPartyHttpConnector(String httpUrl, Handler handler){		
		// 创建 HttpParams 以用来设置 HTTP 参数   
		HttpParams httpParams = new BasicHttpParams();
		
        //连接超时时间
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000); 
		//请求超时时间
        HttpConnectionParams.setSoTimeout(httpParams, 30000); 
        //socket 缓存大小
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        
        HttpClientParams.setRedirecting(httpParams, true); //允许重定向
        
		this.httpClient = new DefaultHttpClient(httpParams);
		
		this.httpUrl = httpUrl;		
		this.events = new Vector<ThirdPartyIRequest>();
		this.handler = handler;
		
		new Thread(this).start();
	}
	
	/**
	 * The worker reads the url when it builds each GET, so a change applies to the next request it
	 * takes, not to one already sent.
	 */
	public void setHttpurl(String url){
		this.httpUrl = url;
	}
	
	public final void addEvent(ThirdPartyIRequest _eventBody) {   

        // Appending and notifying under the same lock the worker waits on means a request added
        // during its wait is never missed.
        synchronized(this){   
        	events.add(_eventBody);
            synchronized (this) {
                notify();
            }
        }   
    } 
	
	public void shutdown(){
		// The flag is checked before and after waiting, so a waiting worker exits at once; a
		// worker busy with a request finishes it and still posts the reply before the loop ends.
		isStart = false;
		synchronized (this) {
            notify();
        }
	}

	@Override
    public final void run() {
		
        String strResult = "";   
        StringBuffer sb = null; 
        while(isStart){   
            sb = new StringBuffer();   
            synchronized (this)
            {
                while (events.size() == 0 && isStart)
                {
                    try {
                    	Log.e(TAG, "wait");
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            if(isStart == false){
            	Log.e(TAG, "exit thread!");
            	break;
            }

            try{   
            	// The head stays queued while it runs, and finally removes it on success or
            	// failure, so a failed request is dropped unless the caller queues it again.
            	curReq = events.get(0); 
            	
            	if(curReq.getData() != null){
            		// e.g. data "method=gettoken&..." gives url?method=gettoken&...; null data
            		// sends the url alone.
            		String reqUrl = httpUrl + "?" + curReq.getData();
            		Log.e(TAG, reqUrl);
            		httpGet = new HttpGet(reqUrl);
            	}
            	else{
            		Log.e(TAG, httpUrl);
            		httpGet = new HttpGet(httpUrl);
            	}

	            HttpResponse httpResponse = httpClient.execute(httpGet);   

	            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	            	// The body is decoded with the entity's declared charset, or UTF-8 when it
	            	// declares none.
	            	String charSet = EntityUtils.getContentCharSet(httpResponse.getEntity());
	                if (charSet == null) {
	                	charSet = "UTF-8";
	                }
	            	strResult = EntityUtils.toString(httpResponse.getEntity(), charSet);
			    	sb.append(strResult);
			    	
			    	Message msg = handler.obtainMessage();
					msg.what = DATARESPONSE;
					msg.arg1 = curReq.getTag();
					Bundle data = new Bundle();
					data.putString("data", sb.toString());
					msg.setData(data);
					handler.sendMessage(msg);
	            }
	            else{
	            	// A non-200 body is drained before the throw; HttpResponseException is a
	            	// ClientProtocolException, so the status is reported as NETERR_CLIENTPROTOCOL.
	            	if(httpResponse.getEntity() != null)httpResponse.getEntity().consumeContent();
	            	throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
	            }
	            
            }catch(ConnectTimeoutException e){

        		// Both timeout exceptions are IOException subclasses, so they must be caught
        		// before the generic IOException case to keep their own codes.
        		netErrMsgSend(e.getMessage(), NETERR_CONNECTTIMEOUT);
	    		
            }catch (SocketTimeoutException e){
            	
            	netErrMsgSend(e.getMessage(), NETERR_READTIMEOUT);
            	
            }catch (ClientProtocolException e){
            	
            	netErrMsgSend(e.getMessage(), NETERR_CLIENTPROTOCOL);           	

            }catch(SocketException e){

            	netErrMsgSend(e.getMessage(), NETERR_SOCKETEXPCEPT);
            	
            }catch (IOException e) { 
            	
              	netErrMsgSend(e.getMessage(), NETERR_IOEXCEPT);
            	
            }finally{
            	
	    		events.removeElementAt(0);
            }
	    }
		Log.e(TAG, "httpClient shutdown");
	    // Runs once after the loop ends, releasing the client's pooled connections.
	    try {
	        if (httpClient != null) {
	        	httpClient.getConnectionManager().shutdown();
	        }
	    } catch (Exception e) {
	        Log.e(TAG, e.getMessage());
	    }
    }

	/**
	 * arg2 holds the error code, and the bundle's neterr entry holds the exception text, which may
	 * be null; curReq is the request that just failed.
	 */
	private void netErrMsgSend(String msgInfo, int errCode) {
		Message msg = handler.obtainMessage();
		msg.what = NETERR_;
		msg.arg1 = curReq.getTag();
		msg.arg2 = errCode;
		Bundle data = new Bundle();
		data.putString("neterr", msgInfo);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	

}
