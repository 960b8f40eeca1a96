/*
 * Mirrors error messages to logcat and, through one shared static logger, to a log file. init must
 * run once to attach the logcat and file appenders before e reaches the file. e does nothing when
 * enableStoreLog is false or BaseActivity.closeBug is true.
 */
package org.cocos2dx.util;

import android.content.Context;
import android.util.Log;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.appender.LogCatAppender;
import com.valvatix.game.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log1 {
	static boolean enableStoreLog = true;
	public static Logger logger= LoggerFactory.getLogger();

	static public void init(Context ctx)   
	{
		Log.e("pqh1","pqh1---->");
		
		//设置使用的logger 
		logger.setLevel(Level.ERROR); 
		 
		// 添加一个 LogCatAppender 
		logger.addAppender( new LogCatAppender() ); 
		// 创建 FileAppender 
		 
		FileAppender fileAppender = new FileAppender(); 
		// Append mode keeps earlier entries across restarts instead of overwriting the file.
		fileAppender.setAppend( true ); 
		// 指定文件名称 
		fileAppender.setFileName( "ddz2015log.txt" );
		logger.addAppender( fileAppender ); 
	}
	
	static public void e(String Tag,String info)
	{

		if(enableStoreLog&&!BaseActivity.closeBug)
		{
			// The timestamp is formatted on each call and placed between the tag and the message.
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日    HH:mm:ss     "); 
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
			String   str   =   formatter.format(curDate); 
			Log.e(Tag,info);
			// The logger level is ERROR, so error() passes. Because a LogCatAppender is attached
			// as well, logcat receives the message from both this call and Log.e above.
			logger.error(Tag+"  "+str+":"+info);	
		}
	}
}
