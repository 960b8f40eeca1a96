/*
 * Login data obtained for a code: token, openid, sid and the binding flags.
 */
package com.evmeto.gamesdk.model;

import org.json.JSONObject;

/**
 * 用code换取的登录信息
 */
public class LoginResponse extends ApiResponse {

    public LoginResponse(JSONObject data) {
        super(data);
    }

    public String getAccessToken() {
        return data.optString("access_token");
    }

    public String getOpenId() {
        return data.optString("openid");
    }

    public boolean isMobileBound() {
        // True only when the value is the integer 1; a missing key reads as 0, so it is false.
        return data.optInt("mobile_status") == 1;
    }

    public boolean isIdentVerified() {
        return data.optInt("ident_status") == 1;
    }

    /**
     * Read from the same key as SidResponse.getSid.
     */
    public String getSid() {
        return data.optString("sid");
    }
}
