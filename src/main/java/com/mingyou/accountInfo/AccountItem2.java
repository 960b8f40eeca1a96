/*
 * Plain holder for one saved user name and password, plus the list wrapper that LoginInfoManager2
 * fills and passes to the engine.
 */
package com.mingyou.accountInfo;

import java.util.ArrayList;

/**
 * 旧版客户端保存的一个账号
 */
public class AccountItem2 {
	public String userName;
	public String password;

	public AccountItem2(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * 发给引擎的账号列表
	 */
	public static class UserMsgList {
		public ArrayList<AccountItem2> userList = new ArrayList<AccountItem2>();

		@Override
		public String toString() {
			// Prints only the user names, separated by commas, for example "UserMsgList[a, b]";
			// passwords never appear.
			StringBuilder sb = new StringBuilder("UserMsgList[");
			for (int i = 0; i < userList.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(userList.get(i).userName);
			}
			return sb.append("]").toString();
		}
	}
}
