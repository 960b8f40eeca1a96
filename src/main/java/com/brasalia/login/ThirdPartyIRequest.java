/*
 * Contract for one third-party login request: a parameter string plus an integer tag.
 */
package com.brasalia.login;

/**
 * 第三方登录的一次请求：data 为请求参数串(null 时直接请求地址)，tag 标识请求类型
 */
public interface ThirdPartyIRequest {
	String getData();

	int getTag();
}
