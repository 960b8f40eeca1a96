/*
 * Decodes an int of login flags: bit 0 means skip the login screen, and bit 1 means the user is
 * switching account.
 */
package com.brasalia.login;

public class LoginFlag {
	public static final int LOGINFLAG_IGNORE_LOGIN_MASK = 1;
	public static final int LOGINFLAG_CHANGEUSER_MASK = 1 << 1;
	
	public static boolean isIgnoreLogin(int flag) {
		if ((flag & LOGINFLAG_IGNORE_LOGIN_MASK) != 0) 
			return true;
		else 
			return false;
	}
	
	public static boolean isChangeUser(int flag) {
		if ((flag & LOGINFLAG_CHANGEUSER_MASK) != 0) 
			return true;
		else 
			return false;
	}
}
