package com.zalvera.nativeservices.core;

import org.json.JSONObject;

/**
 * Implemented by Unity's C# side and handed in through JNI.
 */
public interface UnityAction
{
    void invoke();

    void invoke(JSONObject data);
}
