/*
 * Process-wide singleton, created eagerly, holding network settings. Defaults are 10000 ms for
 * both timeouts and no retries; setConfig changes them for all later requests.
 */
package com.brasalia.pay.utils;

/**
 * HttpRequest使用的连接超时、读取超时(毫秒)与失败重试次数
 */
public class HttpConfig {
	private static HttpConfig instance = new HttpConfig();

	private int connectTimeout = 10000;
	private int readTimeout = 10000;
	/**
	 * Extra attempts after the first fails; 0 means one attempt only.
	 */
	private int retries = 0;

	private HttpConfig() {
	}

	public static HttpConfig getInstance() {
		return instance;
	}

	/**
	 * HttpRequest reads these through the getters for each attempt, so a change takes effect on
	 * the next attempt.
	 */
	public void setConfig(int connectTimeout, int readTimeout, int retries) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.retries = retries;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getRetries() {
		return retries;
	}
}
