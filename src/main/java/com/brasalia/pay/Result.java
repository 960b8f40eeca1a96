/*
 * Outcome handed to the pay and gift callbacks: a code and an optional error message. external is
 * never assigned in this class, so getExternal returns null.
 */
package com.brasalia.pay;

/**
 * 回调结果：code 结果码，error 出错信息，external 扩展信息(json串)
 */
public class Result {
	private int code;
	private String error;
	private String external;

	public Result(int code) {
		this.code = code;
	}

	public Result(int code, String error) {
		this.code = code;
		this.error = error;
	}

	public int getCode() {
		return code;
	}

	public String getError() {
		return error;
	}

	public String getExternal() {
		return external;
	}
}
