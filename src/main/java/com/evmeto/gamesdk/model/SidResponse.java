/*
 * Sid reply; getSid returns an empty string when absent.
 */
package com.evmeto.gamesdk.model;

import org.json.JSONObject;

public class SidResponse extends ApiResponse {

    public SidResponse(JSONObject data) {
        super(data);
    }

    public String getSid() {
        return data.optString("sid");
    }
}
