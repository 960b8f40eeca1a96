/*
 * Callbacks for one client authorization; DYShareAPI calls onStart, then one of onSuccess, onError
 * or onCancel, then onComplete.
 */
package com.evmeto.socialize;

import java.util.Map;

/**
 * 客户端授权回调
 */
public interface DYAuthListener {

    void onStart();

    void onComplete();

    void onSuccess(Map data);

    void onError(String errCode, String msg);

    void onCancel();
}
