/*
 * Activity lifecycle callbacks meant to be registered on the Application. They narrow all activity
 * starts down to Unity's activity. A subclass implements only onApplicationStarted; every other
 * callback here does nothing.
 */
package com.zalvera.purchases;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zalvera.nativeservices.core.CoreUtils;

/**
 * Reports onApplicationStarted each time the Unity activity is started, that is each time the
 * game comes back to the front.
 */
abstract class BillingActivityListener implements Application.ActivityLifecycleCallbacks {
    abstract void onApplicationStarted();

    @Override
    public void onActivityStarted(Activity activity) {
        // Starts of the app's other activities are ignored. Unity's activity is started again only
        // after it was stopped, so an overlay that never stopped it does not fire this.
        if (CoreUtils.isUnityActivity(activity)) {
            onApplicationStarted();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
