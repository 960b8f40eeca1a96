/*
 * Mutable holder of game identity and session values, read by the pay and gift requests when they
 * build their parameters. Fields start at 0 or null until the game fills them, and each request
 * reads whatever values are current at that moment.
 */
package com.brasalia.pay.model;

/**
 * 游戏传入的动态参数(登录、支付初始化时由游戏json填入)
 */
public class GameInfo {
	private int cid;
	private int gameid;
	private String scid;
	private int brand;
	private int playid;
	private String gamever;
	private String token;
	/**
	 * Kept as a long, so ids beyond the int range are sent intact.
	 */
	private long uid;

	/*============ getter && setter ============*/
	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getGameid() {
		return gameid;
	}

	public void setGameid(int gameid) {
		this.gameid = gameid;
	}

	public String getScid() {
		return scid;
	}

	public void setScid(String scid) {
		this.scid = scid;
	}

	public int getBrand() {
		return brand;
	}

	public void setBrand(int brand) {
		this.brand = brand;
	}

	public int getPlayid() {
		return playid;
	}

	public void setPlayid(int playid) {
		this.playid = playid;
	}

	public String getGamever() {
		return gamever;
	}

	public void setGamever(String gamever) {
		this.gamever = gamever;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}
}
