package com.zalvera.nativeservices.core;

import android.app.Application;

/**
 * Implemented by the init classes named in assets/native_configs; run by NativeServicesProvider.
 */
public interface ApplicationInitListener
{
    void onInitialized(Application application);
}
