/*
 * Wraps the data object of a successful reply; subclasses add typed getters on the same JSON.
 */
package com.evmeto.gamesdk.model;

import org.json.JSONObject;

/**
 * 接口返回的data部分
 */
public class ApiResponse {

    protected final JSONObject data;

    public ApiResponse(JSONObject data) {
        this.data = data;
    }

    public String getString(String key) {
        // Returns an empty string for a missing key, as org.json optString does.
        return data.optString(key);
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
