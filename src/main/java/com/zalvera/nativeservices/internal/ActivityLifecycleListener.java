/*
 * Tracks the Unity activity's lifecycle, window and display metrics, and tells the Unity side when
 * these change. Lifecycle callbacks run only for the Unity activity. They record start and pause
 * times, flip a shared active flag that waiting threads block on, and subscribe or unsubscribe the
 * network receiver. Resume, layout changes and configuration changes all go through
 * onConfigurationChanged. It compares fresh values against the static fields and sends a single
 * OnConfigurationChanged JSON message only when at least one value differed. The static getters
 * expose the last values stored, which other code can read without an activity reference.
 */
package com.zalvera.nativeservices.internal;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.anr.ANRController;
import com.zalvera.nativeservices.core.ApplicationInitListener;
import com.zalvera.nativeservices.core.CoreUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifecycleListener implements ApplicationInitListener, Application.ActivityLifecycleCallbacks,
        ComponentCallbacks, View.OnLayoutChangeListener {
    private static final String TAG = "NativeLifecycleListener";
    /**
     * Guards mApplicationActive so waitForActiveApplication can block on it and be woken by
     * notifyAll on pause or resume.
     */
    private static final Object notifyMutex = new Object();
    /**
     * Set when the Unity activity is created and stays 0 until then, so the lifetime getter
     * returns 0 before that point.
     */
    private static long mApplicationStartTime;
    /**
     * Compared on resume against MINIMUM_SESSION_PERIOD_MS to decide whether the activity's intent
     * is replaced with a fresh launch intent.
     */
    private static long mApplicationPauseTime;
    private static boolean mApplicationActive;
    private static int mWindowWidth;
    private static int mWindowHeight;
    private static int mDisplayDensity;
    private static int mDisplayPhysicalDpi;
    private static int mDisplayWidth;
    private static int mDisplayHeight;
    /**
     * Safe area as fractions of the decor view, 0..1 on each axis, with the vertical origin at the
     * bottom edge; (0, 0, 1, 1) means no cutout inset.
     */
    private static RectF mSafeInset;
    /**
     * A pause longer than this, 60000 ms, is treated as a new session when the activity resumes.
     */
    private static final long MINIMUM_SESSION_PERIOD_MS = 60 * 1000;

    /**
     * Elapsed milliseconds since the Unity activity was last created, or 0 if it has not been
     * created yet.
     */
    public static long getApplicationLifeTime() {
        if (mApplicationStartTime > 0) {
            return System.currentTimeMillis() - mApplicationStartTime;
        }
        return 0;
    }

    public static long getApplicationStartTime() {
        return mApplicationStartTime;
    }

    public static int getDisplayDensity() {
        return mDisplayDensity;
    }

    public static int getDisplayHeight() {
        return mDisplayHeight;
    }

    public static int getDisplayPhysicalDpi() {
        return mDisplayPhysicalDpi;
    }

    public static int getDisplayWidth() {
        return mDisplayWidth;
    }

    public static RectF getSafeInset() {
        return mSafeInset;
    }

    public static int getWindowHeight() {
        return mWindowHeight;
    }

    public static int getWindowWidth() {
        return mWindowWidth;
    }

    public static boolean isApplicationActive() {
        return mApplicationActive;
    }

    /**
     * Blocks the caller until onActivityResumed marks the application active; an interrupt is
     * logged and the loop keeps waiting. Lifecycle callbacks are delivered on the main thread, so
     * calling this there would block the very resume that releases it.
     */
    public static void waitForActiveApplication() {
        synchronized (notifyMutex) {
            while (!isApplicationActive()) {
                try {
                    notifyMutex.wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "Failed to wait application activate", e);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!CoreUtils.isUnityActivity(activity)) {
            return;
        }

        // Pause time is also set here so that the first resume, arriving just after creation, sees
        // a tiny gap and keeps the launching intent.
        mApplicationStartTime = mApplicationPauseTime = System.currentTimeMillis();

        activity.registerComponentCallbacks(this); // Unregistered in onActivityDestroyed

        View rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.addOnLayoutChangeListener(this);   // Removed in onActivityDestroyed
        }

        // subscribe also runs an immediate network check; the later subscribe in onActivityResumed
        // returns early because the receiver is already registered.
        mRuntimeReceiver = new NativeServicesRuntimeReceiver();
        mRuntimeReceiver.subscribe(activity);

        mIsInMultiWindowMode = activity.isInMultiWindowMode();

        Configuration configuration = activity.getResources().getConfiguration();
        // Counts as having a keyboard only if a QWERTY hardware keyboard exists and is currently
        // exposed; onConfigurationChanged recomputes it the same way.
        mHasQwertyKeyboard = configuration.keyboard == Configuration.KEYBOARD_QWERTY && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            Point realSize = new Point();
            display.getRealSize(realSize);

            mDisplayDensity = displayMetrics.densityDpi;
            mDisplayWidth = realSize.x;
            mDisplayHeight = realSize.y;
            // Averages the horizontal and vertical physical DPI and rounds it, e.g. xdpi 400.5 and
            // ydpi 401.5 give 401.
            mDisplayPhysicalDpi = Math.round((displayMetrics.xdpi + displayMetrics.ydpi) / 2.0F);
        }

        Utils.tryEnableStrictMode(activity);

        // Unity command line arguments
        String commandLineArgs = UnitySettingsInitializer.getUnityCmdArguments(activity.getApplicationContext());
        // Empty or null arguments leave the intent untouched; otherwise they are passed on through
        // the intent extra named "unity".
        if (!TextUtils.isEmpty(commandLineArgs)) {
            Log.d(TAG, "Unity command line arguments: " + commandLineArgs);
            activity.getIntent().putExtra("unity", commandLineArgs);
        }

        UnitySettingsInitializer.update(activity);
        ANRController.sendSavedAnrs(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!CoreUtils.isUnityActivity(activity)) {
            return;
        }

        // The receiver is not unsubscribed here because onActivityPaused, which precedes
        // destruction, already did so.
        activity.unregisterComponentCallbacks(this); // Must be registered in onActivityCreated

        View rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.removeOnLayoutChangeListener(this); // Must be added in onActivityCreated
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!CoreUtils.isUnityActivity(activity)) {
            return;
        }

        // Pairs with the subscribe in onActivityResumed, so network broadcasts are received only
        // while the activity is in the foreground.
        mRuntimeReceiver.unsubscribe(activity);

        synchronized (notifyMutex) {
            mApplicationActive = false;
            notifyMutex.notifyAll();
        }
        mApplicationPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!CoreUtils.isUnityActivity(activity)) {
            return;
        }

        // API 28 and above: lets the window extend into the short-edge display cutout, so the
        // cutout insets measured in onConfigurationChanged apply to the drawn area.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            if (params == null) {
                params = new WindowManager.LayoutParams();
            }
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(params);
        }

        // Also refreshes the network type immediately, so a change that happened while paused is
        // reported on resume.
        mRuntimeReceiver.subscribe(activity);

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Clear all current notifications
            notificationManager.cancelAll();
        }

        // Notify subscribers about active application
        synchronized (notifyMutex) {
            mApplicationActive = true;
            notifyMutex.notifyAll();
        }

        // Runs the same change detection on every resume, so metrics changed while paused still
        // produce a message.
        onConfigurationChanged(activity.getResources().getConfiguration());

        // Example: paused, then resumed 90 s later, the intent is replaced with the package's
        // launch intent, dropping extras from the earlier launch; resumed after 30 s, the intent
        // is kept.
        if (System.currentTimeMillis() - mApplicationPauseTime > MINIMUM_SESSION_PERIOD_MS) {
            activity.setIntent(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
        }

        Utils.restoreRefreshRate(activity);
    }

    @Override
    public void onInitialized(Application application) {
        // Fetch settings
        Context context = application.getBaseContext();
        // One settings object is shared by the three setup steps, which run in this order.
        JSONObject settings = Utils.getSettingsObject(context);

        // Setup notification channels
        NotificationChannels.setup(context, settings);

        // Setup shortcuts
        ApplicationShortcuts.setup(context, settings);

        // Setup ANR Controller
        ANRController.setup(context, settings);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Configuration changes handles on rootView in Unity activity only
        onConfigurationChanged(view.getResources().getConfiguration());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    private boolean mIsInMultiWindowMode;
    private boolean mHasQwertyKeyboard;
    private NativeServicesRuntimeReceiver mRuntimeReceiver;

    /**
     * Seeds the static metrics from system-wide resources so the getters have values before any
     * activity exists. Display width and height are left at 0 until the Unity activity is created.
     */
    public ActivityLifecycleListener() {
        // Default values from the system display metrics
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        mWindowWidth = displayMetrics.widthPixels;
        mWindowHeight = displayMetrics.heightPixels;
        mDisplayDensity = displayMetrics.densityDpi;
        mDisplayPhysicalDpi = Math.round((displayMetrics.xdpi + displayMetrics.ydpi) / 2.0F);
        mSafeInset = new RectF(0, 0, 1, 1);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Reads the current Unity activity rather than a stored one, so calls from layout changes
        // and from the system both measure the same window; nothing is done while no activity
        // exists.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        boolean infoChanged = false;

        if (mIsInMultiWindowMode != activity.isInMultiWindowMode()) {
            mIsInMultiWindowMode = activity.isInMultiWindowMode();
            infoChanged = true;
        }
        boolean hasQwertyKeyboard = (configuration.keyboard == Configuration.KEYBOARD_QWERTY && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
        if (hasQwertyKeyboard != mHasQwertyKeyboard) {
            mHasQwertyKeyboard = hasQwertyKeyboard;
            infoChanged = true;
        }

        View decorView = activity.getWindow().getDecorView();
        // Decor view size is the window size, which differs from the full display size in
        // multi-window mode; before the first layout both are 0.
        if (mWindowWidth != decorView.getWidth() || mWindowHeight != decorView.getHeight()) {
            mWindowWidth = decorView.getWidth();
            mWindowHeight = decorView.getHeight();
            infoChanged = true;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            RectF safeInset = new RectF(0, 0, 1, 1);
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    // Each inset is divided by the decor size; left and bottom are distances from
                    // those edges, while right and top are stored as 1 minus the inset. Example:
                    // height 2400, top inset 96, bottom inset 48 give top field 0.02, bottom field
                    // 0.96, height 0.94.
                    float left = ((float) cutout.getSafeInsetLeft()) / decorView.getWidth();
                    float bottom = ((float) cutout.getSafeInsetBottom()) / decorView.getHeight();
                    float right = 1 - ((float) cutout.getSafeInsetRight()) / decorView.getWidth();
                    float top = 1 - ((float) cutout.getSafeInsetTop()) / decorView.getHeight();

                    safeInset = new RectF(left, bottom, right, top);
                }
            }
            // RectF.equals compares all four coordinates, so an unchanged cutout does not count as
            // a change.
            if (!safeInset.equals(mSafeInset)) {
                mSafeInset = safeInset;
                infoChanged = true;
            }
        }

        // Summary display information
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point realSize = new Point();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealSize(realSize);
            display.getRealMetrics(displayMetrics);

            if (realSize.x != mDisplayWidth || realSize.y != mDisplayHeight) {
                mDisplayWidth = realSize.x;
                mDisplayHeight = realSize.y;
                infoChanged = true;
            }

            if (mDisplayDensity != displayMetrics.densityDpi) {
                mDisplayDensity = displayMetrics.densityDpi;
                infoChanged = true;
            }

            int physicalDpi = Math.round((displayMetrics.xdpi + displayMetrics.ydpi) / 2.0F);
            if (mDisplayPhysicalDpi != physicalDpi) {
                mDisplayPhysicalDpi = physicalDpi;
                infoChanged = true;
            }
        }

        // Skips the message when every compared value matched the stored one.
        if (!infoChanged) {
            return;
        }

        try {
            CoreUtils.sendUnityMessage("OnConfigurationChanged", new JSONObject()
                    .put("inMultiWindowMode", mIsInMultiWindowMode)
                    .put("hasQwertyKeyboard", mHasQwertyKeyboard)
                    .put("displayMetrics", new JSONObject()
                            .put("width", mWindowWidth)
                            .put("height", mWindowHeight)
                            .put("density", mDisplayDensity)
                            .put("physicalDpi", mDisplayPhysicalDpi)
                            .put("displayWidth", mDisplayWidth)
                            .put("displayHeight", mDisplayHeight)
                            .put("safeInset", new JSONObject()
                                    .put("left", mSafeInset.left)
                                    .put("top", mSafeInset.top)
                                    .put("width", mSafeInset.width())
                                    .put("height", mSafeInset.height())
                            )
                    )
                    .toString());
        } catch (JSONException e) {
            Log.w(TAG, "Failed to serialize configuration", e);
        }
    }

    @Override
    public void onLowMemory() {
        // Sent with no payload.
        CoreUtils.sendUnityMessage("OnMemoryWarning", null);
    }
}
