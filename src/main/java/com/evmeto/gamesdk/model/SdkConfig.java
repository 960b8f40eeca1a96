/*
 * Server-sent switches and entries for the SDK, read from the config reply.
 */
package com.evmeto.gamesdk.model;

import org.json.JSONObject;

/**
 * 服务端SDK配置
 */
public class SdkConfig extends ApiResponse {

    public SdkConfig(JSONObject data) {
        super(data);
    }

    public boolean isIdentRequired() {
        // Each flag is true only for the integer 1; absent or other values give false.
        return data.optInt("ident_required") == 1;
    }

    public boolean isMobileRequired() {
        return data.optInt("mobile_required") == 1;
    }

    public boolean isFloatViewEnabled() {
        return data.optInt("float_view") == 1;
    }

    /**
     * Returns an empty string when the server sends none.
     */
    public String getFloatViewConfig() {
        return data.optString("float_view_config");
    }

    public String getH5TaskEntry() {
        return data.optString("h5_task_entry");
    }
}
