package com.zalvera.nativeservices.core;

/**
 * Implemented by Unity's C# side and handed in through JNI.
 */
public interface UnityMessageListener
{
    void OnMessage(String name, String payload);
}
