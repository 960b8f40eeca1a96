/*
 * Builds one HTTP call with chained setters, then exec sends it and stores the body for
 * getResponseString. The url must be set before exec. The params are URL-encoded in the chosen
 * charset, sent in the url for GET or as a form body for POST. Failed attempts are retried as
 * HttpConfig allows.
 */
package com.brasalia.pay.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 一次HTTP请求：GET的参数拼在url后，POST的参数作为表单提交；失败按HttpConfig重试
 */
public class HttpRequest {
	/**
	 * Any method other than POST, compared case-insensitively, is sent as GET.
	 */
	private String method = "GET";
	private String charset = "utf-8";
	private String url;
	private Map<String, String> params;
	/**
	 * Null until an exec call succeeds.
	 */
	private String responseString;

	public HttpRequest setMethod(String method) {
		this.method = method;
		return this;
	}

	public HttpRequest setCharset(String charset) {
		this.charset = charset;
		return this;
	}

	public HttpRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public HttpRequest setParams(Map<String, String> params) {
		this.params = params;
		return this;
	}

	public HttpRequest exec() throws IOException {
		HttpConfig config = HttpConfig.getInstance();
		// Runs getRetries() + 1 attempts at most: with 2 retries, attempts 0 and 1 fail and are
		// logged, and the failure on attempt 2 is thrown to the caller.
		for (int i = 0;; i++) {
			try {
				responseString = request(config);
				return this;
			} catch (IOException e) {
				if (i >= config.getRetries()) {
					throw e;
				}
				LogUtil.w(e);
			}
		}
	}

	public String getResponseString() {
		return responseString;
	}

	private String request(HttpConfig config) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Keys and values are both encoded, and a null value becomes an empty string.
				query.append(URLEncoder.encode(e.getKey(), charset)).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), charset));
			}
		}
		boolean isPost = "POST".equalsIgnoreCase(method);
		String reqUrl = url;
		if (!isPost && query.length() > 0) {
			// The query is joined with "&" when the url already has a "?", so "/p?a=1" plus b=2
			// gives "/p?a=1&b=2".
			reqUrl += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
		try {
			conn.setConnectTimeout(config.getConnectTimeout());
			conn.setReadTimeout(config.getReadTimeout());
			conn.setRequestMethod(isPost ? "POST" : "GET");
			if (isPost) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				OutputStream os = conn.getOutputStream();
				os.write(query.toString().getBytes(charset));
				os.close();
			}
			// HttpURLConnection throws IOException here for an error status, so such a response
			// counts as a failed attempt and can be retried.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns -1 or 0 and collects everything in memory.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			// The body is decoded with the same charset used to encode the parameters.
			return new String(out.toByteArray(), charset);
		} finally {
			// Runs on both success and failure, so every attempt releases its connection.
			conn.disconnect();
		}
	}
}
