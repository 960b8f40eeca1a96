/*
 * Collects request headers as "name: value\r\n" lines in call order. Nothing is checked or
 * escaped, and a repeated name gives a repeated line.
 */
package com.mk.pay.utils.http;

/**
 * 组装http请求头, build() 得到 "名称: 值\r\n" 逐行拼接的字符串, 由 native 原样写入请求
 */
public class HeaderBuilder {
	private StringBuilder headers = new StringBuilder();

	public void addHeader(String name, String value) {
		headers.append(name).append(": ").append(value).append("\r\n");
	}

	public String build() {
		return headers.toString();
	}
}
