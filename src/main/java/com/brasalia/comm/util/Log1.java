/*
 * Sets up a shared microlog4android logger at ERROR level with a logcat appender and an appending
 * file appender. e() then logs through it, prefixing each message with its tag and the current
 * local date and time.
 */
package com.brasalia.comm.util;

import android.content.Context;
import android.util.Log;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.appender.LogCatAppender;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log1 {
	public static Logger logger=LoggerFactory.getLogger();

	public static void init(Context cx)
	{
		Log.e("pqh1", "pqh1---->");
		// Only ERROR and above pass, which is the level e() logs at.
		logger.setLevel(Level.ERROR);
		
		LogCatAppender logcatappender=new LogCatAppender();
		logger.addAppender(logcatappender);
		
		FileAppender fileappender=new FileAppender();
		fileappender.setAppend(true);
		fileappender.setFileName("microlog.txt");
		logger.addAppender(fileappender);
		
	}

	/**
	 * Gate for e(); when false, calls return without building a timestamp.
	 */
	static boolean enableStoreLog=true;
	/**
	 * ERROR级日志
	 * @param Tag 标签
	 * @param info 内容
	 */
	public static void e(String Tag,String info)
	{
		if(enableStoreLog)
		{
			// The message becomes the tag, two spaces, the time with its padding, a colon, then
			// info.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日    HH:mm:ss     ");
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
			String str = formatter.format(curDate); 
			logger.error(Tag+"  "+str+":"+info);
		}
	}
}
