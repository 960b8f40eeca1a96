/*
 * Reads a JSON account file from the SD card path and turns each entry into an AccountItem2. The
 * resulting list is sent to the engine through GameUtilJni. A missing, unreadable or malformed
 * file still produces a send, with whatever entries were parsed.
 */
package com.mingyou.accountInfo;

import android.util.Log;

import cn.sharesdk.demo.WebShare;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.cocos2dx.util.GameUtilJni;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取旧版客户端保存在SD卡上的账号（mingyou/accountInfo.txt，JSON数组：userName、password），交给引擎
 */
public class LoginInfoManager2 {
	public static final String ACCOUNT_FILE = "/mingyou/accountInfo.txt";
	private static LoginInfoManager2 sInstance;

	public static synchronized LoginInfoManager2 getInstance() {
		if (sInstance == null) {
			sInstance = new LoginInfoManager2();
		}
		return sInstance;
	}

	public void loadGameLoginInfo() {
		AccountItem2.UserMsgList list = new AccountItem2.UserMsgList();
		File file = new File(WebShare.getSdcardPath() + ACCOUNT_FILE);
		if (file.exists()) {
			try {
				DataInputStream is = new DataInputStream(new FileInputStream(file));
				// The whole file is read into one buffer sized from the file length.
				byte[] data = new byte[(int) file.length()];
				is.readFully(data);
				is.close();
				JSONArray array = new JSONArray(new String(data, "UTF-8"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// optString returns "" for a missing field, so an entry without a key still
					// becomes an item.
					list.userList.add(new AccountItem2(o.optString("userName"), o.optString("password")));
				}
			} catch (Exception e) {
				// Entries parsed before the failure stay in the list.
				Log.e("LoginInfoManager2", "loadGameLoginInfo " + e);
			}
		}
		// The list is sent on every path, so the engine always gets a list, possibly empty.
		GameUtilJni.SendUserData(list);
	}
}
