/*
 * Insertion-ordered string map with chainable put, used to pass results and pay arguments.
 */
package com.evmeto.gamesdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK参数（键值对）
 */
public class DouyuSdkParams {

    /**
     * LinkedHashMap keeps put order, so toString and getParams iterate in that order.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * Returns this so calls can be chained, and a repeated key replaces the earlier value.
     */
    public DouyuSdkParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String get(String key) {
        return params.get(key);
    }

    /**
     * Returns the backing map itself, so changes made through it change these params.
     */
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
