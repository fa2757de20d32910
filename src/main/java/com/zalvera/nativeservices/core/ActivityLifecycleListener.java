/*
 * Tracks whether the Unity activity is resumed and lets other threads block until it is. A resume
 * of the Unity activity sets a shared volatile flag under the mutex, wakes every waiter and then
 * asks CoreUtils to flush its queued work. A pause clears the flag, and the remaining callbacks do
 * nothing.
 */
package com.zalvera.nativeservices.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks
{
    static boolean getUnityActive()
    {
        return isUnityActive;
    }

    /**
     * The outer loop rechecks the flag after every wakeup, so an interrupt is only logged and the
     * wait goes on. Calling this on the main thread while Unity is paused would not return,
     * because the resume callback that releases it runs on that thread.
     */
    public static void waitForActiveUnity()
    {
        while (!isUnityActive)
        {
            synchronized (waitMutex)
            {
                // Checking again under the lock means a notifyAll that lands between the loop test
                // and wait cannot be missed.
                if (!isUnityActive)
                {
                    try
                    {
                        waitMutex.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Log.w(TAG, "Wait for active Unity interrupted: " + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        if (CoreUtils.isUnityActivity(activity))
        {
            synchronized (waitMutex)
            {
                // The flag is set and waiters are notified under the same lock they check it with,
                // so no waiter sleeps through the change.
                isUnityActive = true;
                waitMutex.notifyAll();
            }

            // Queued work is flushed outside the lock, after waiters have been released.
            CoreUtils.unityResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (CoreUtils.isUnityActivity(activity))
        {
            synchronized (waitMutex)
            {
                isUnityActive = false;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    /**
     * Volatile so getUnityActive and the wait loop can read it without taking the lock.
     */
    private static volatile boolean isUnityActive;
    private static final Object waitMutex = new Object();

    private static final String TAG = "NSCoreLifecycle";
}
