package com.zalvera.auth;

import org.json.JSONObject;

/**
 * Implemented by Unity's C# side and handed in through JNI.
 */
public interface CallbackJsonHandler {
    void onHandleResult(JSONObject data);
}
