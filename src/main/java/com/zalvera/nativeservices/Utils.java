/*
 * Static helpers that let the Unity side read device and app state and start platform screens and
 * Play flows. Most methods read the current Unity activity from UnityPlayer.currentActivity. When
 * it is null they return early with null, 0, false or an error callback. Queries return JSON
 * strings or flat arrays. Actions that touch views, toasts or activities post their work to the UI
 * thread. Two pieces of state are kept: the last applied refresh rate, which restoreRefreshRate
 * reapplies, and a strict mode bit mask in activity preferences, which is applied only in
 * debuggable builds.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor throws, so even reflective instantiation
 * fails.
 */
public final class Utils {

    private Utils() {
        // Static class
        throw new UnsupportedOperationException("Only static usage");
    }

    private static final String TAG = "Utils";

    private static final int APP_UPDATE_REQUEST_CODE = 1001;

    // Strict mode flag bits
    private static final int STRICT_THREAD_POLICY = 1;
    /**
     * Bit masks tested against the stored strict mode value: 1 selects the thread policy and 0x10
     * the VM policy, so a stored 0x11 enables both and 0x10 only the VM policy.
     */
    private static final int STRICT_VM_POLICY = 0x10;

    /**
     * Last rate that actually reached setFrameRate; -1 means none yet, so restoreRefreshRate does
     * nothing until a set succeeds.
     */
    private static int appliedRefreshRate = -1;

    /**
     * Set refresh rate for the main Unity SurfaceView
     * Using {@link android.view.Surface#setFrameRate} for API >= 30
     */
    public static void setDisplayRefreshRate(Activity activity, int rate) {
        // Surface.setFrameRate exists only from API 30, so older devices return here and the
        // stored rate is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;

        SurfaceView surfaceView = Utils.getUnitySurfaceView(activity);
        if (surfaceView == null) return;

        Surface surface = surfaceView.getHolder().getSurface();
        // A surface that is not yet created or already released cannot take a frame rate;
        // returning before the assignment below means only rates that were really applied get
        // stored.
        if (!surface.isValid())
            return;

        // The int rate is widened to float, and the default compatibility mode marks it as a hint
        // for ordinary content rather than fixed-rate video.
        surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        appliedRefreshRate = rate;
    }

    /**
     * Resolves the view id by the resource name "unitySurfaceView" in the app's own package at
     * runtime; getIdentifier returns 0 when the name is unknown, findViewById then finds nothing,
     * and that case is logged and returned as null.
     */
    private static SurfaceView getUnitySurfaceView(Activity activity) {
        Resources res = activity.getResources();
        int surfaceViewId = res.getIdentifier("unitySurfaceView", "id", activity.getPackageName());

        SurfaceView surfaceView = activity.findViewById(surfaceViewId);
        if (surfaceView == null) {
            Log.w(TAG, "Can't find SurfaceView with id = " + surfaceViewId);
            return null;
        }

        return surfaceView;
    }

    /**
     * Reapplies the rate stored by the last successful setDisplayRefreshRate, for example 120 set
     * earlier is sent again; it goes through the same API, view and surface checks.
     */
    public static void restoreRefreshRate(Activity activity) {
        if (appliedRefreshRate != -1) {
            Utils.setDisplayRefreshRate(activity, appliedRefreshRate);
        }
    }

    /**
     * Retrieving display refresh rate data
     * @return null on failure, JSON string on success:
     * {
     * "Current" : 60,
     * "Supported" : [
     * 60,
     * 120
     * ]
     * }
     */
    public static String getCurrentDisplayRefreshRate(Activity activity) {
        // Same API 30 gate as setDisplayRefreshRate, giving null on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return null;

        SurfaceView surfaceView = Utils.getUnitySurfaceView(activity);
        if (surfaceView == null) return null;

        Display display = surfaceView.getDisplay();
        // getDisplay is null while the view is not attached to a window.
        if (display == null) return null;
        JSONObject obj = new JSONObject();
        Display.Mode[] modes = display.getSupportedModes();
        JSONArray refreshRatesArray = new JSONArray();

        try {
            // The refresh rate is a float such as 59.94; Math.round reports it as the integer 60.
            obj.put("Current", Math.round(display.getRefreshRate()));

            // distinct works on the unrounded Float values, so several modes at 60.0 with
            // different resolutions collapse to one entry, while modes at 59.94 and 60.0 both
            // survive and both appear as 60 in the array.
            Object[] rates = Arrays.stream(modes).map(Display.Mode::getRefreshRate).distinct().toArray();
            for (Object rate : rates) {
                // Elements arrive as boxed Float, so the cast unboxes them and Math.round(float)
                // yields an int.
                refreshRatesArray.put(Math.round((float) rate));
            }

            obj.put("Supported", refreshRatesArray);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize refresh rate info", e);
            return null;
        }

        return obj.toString();
    }

    /**
     * Getting memory usage amount in bytes
     * @return null on failure, JSON string on success
     * {
     * "used" : 249735168,
     * "available" : 1950695424,
     * "total" : 2200430592
     * }
     */
    public static String getMemoryInfo() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "Unity activity not found");
            return null;
        }

        // getSystemService can return null, which is reported as a failure instead of
        // dereferenced.
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            Log.e(TAG, "Activity manager not found");
            return null;
        }

        JSONObject obj = new JSONObject();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place; totalMem and availMem are in bytes.
        activityManager.getMemoryInfo(mi);
        try {
            obj.put("total", mi.totalMem);
            obj.put("available", mi.availMem);
            // The used value is derived as total minus available. For example, with total
            // 2200430592 and available 1950695424, used is 249735168.
            obj.put("used", mi.totalMem - mi.availMem);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize memory info", e);
            return null;
        }
        return obj.toString();
    }

    /**
     * Getting info about current user session
     * @return null on failure, JSON string on success
     * {
     * "networkType" : 13,
     * "displayMetrics" : {
     * "width" : 2560,
     * "density" : "2.625",
     * "height" : 1440
     * },
     * "deviceName" : "Google Pixel",
     * "osVersion" : "8.0.0"
     * }
     */

    public static String getSessionInfo() {
        // Null is returned only when there is no activity; a JSON error is logged at the catch
        // below and the partly filled object is still returned.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return null;
        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            obj.put("osVersion", Build.VERSION.RELEASE);
            // The networkOperator key is added only when the telephony service exists, so callers
            // must treat it as optional.
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                obj.put("networkOperator", manager.getNetworkOperatorName());
            }

            // width and height below are computed from the rectangle's edges, right minus left and
            // bottom minus top.
            final RectF safeInset = ActivityLifecycleListener.getSafeInset();

            obj.put("startTime", ActivityLifecycleListener.getApplicationStartTime());
            obj.put("lifeTime", ActivityLifecycleListener.getApplicationLifeTime());
            obj.put("networkType", NativeServicesRuntimeReceiver.getNetworkType());
            obj.put("libVersion", "4.6.11");
            // The nested object is built in one chained expression; a failing put jumps to the
            // catch and every key after it, including the rest of this object, is missing.
            obj.put("displayMetrics", new JSONObject()
                    .put("width", ActivityLifecycleListener.getWindowWidth())
                    .put("height", ActivityLifecycleListener.getWindowHeight())
                    .put("displayWidth", ActivityLifecycleListener.getDisplayWidth())
                    .put("displayHeight", ActivityLifecycleListener.getDisplayHeight())
                    .put("density", ActivityLifecycleListener.getDisplayDensity())
                    .put("physicalDpi", ActivityLifecycleListener.getDisplayPhysicalDpi())
                    .put("safeInset", new JSONObject()
                            .put("left", safeInset.left)
                            .put("top", safeInset.top)
                            .put("width", safeInset.width())
                            .put("height", safeInset.height())
                    )
            );

            obj.put("inMultiWindowMode", activity.isInMultiWindowMode());

            // Check keyboard
            Configuration config = activity.getResources().getConfiguration();
            // A keyboard counts only when the configuration reports QWERTY and it is not hidden,
            // so a hardware keyboard that is slid closed gives false.
            boolean hasKeyboard = (config.keyboard == Configuration.KEYBOARD_QWERTY) &&
                    (config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
            obj.put("hasQwertyKeyboard", hasKeyboard);

            // hasPointerCapture needs API 26, and the content view is checked for null before use;
            // otherwise false is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.findViewById(android.R.id.content) != null)
                obj.put("pointerCaptured", activity.findViewById(android.R.id.content).hasPointerCapture());
            else
                obj.put("pointerCaptured", false);

            // Storage
            File storagePath = getDefaultStorage(activity);
            // totalSpace and freeSpace are written only when a storage directory was found, and
            // both are in bytes.
            if (storagePath != null) {
                StatFs free = new StatFs(storagePath.getAbsolutePath());
                obj.put("totalSpace", free.getTotalBytes());
                obj.put("freeSpace", free.getFreeBytes());
            }

            Locale locale = Locale.getDefault();
            obj.put("country", locale.getCountry());

            obj.put("initAnalyticsPrefsKey", "com.zalvera.nativeservices.init_analytics");
        } catch (JSONException e) {
            Log.e(TAG, "Json serialization error on getting session info", e);
        }
        return obj.toString();
    }

    /**
     * Getting all the launch intent info
     *
     * @return flat array of key/value pairs: action, launch uri and intent extras
     */
    public static Object[] getLaunchIntent() {
        // The result alternates keys and values; for example an intent with action A, data uri U
        // and one extra id=5 gives [action, A, launchUri, U, id, 5]. Null comes back when there is
        // no activity or intent.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return null;

        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }

        // Action
        ArrayList<Object> intentData = new ArrayList<>();
        // Each entry is added as a key and value pair only when both exist, which keeps the array
        // length even and the pairs aligned.
        if(!TextUtils.isEmpty(intent.getAction()))
        {
            intentData.add("action");
            intentData.add(intent.getAction());
        }

        Uri uri = intent.getData();
        if(uri != null)
        {
            intentData.add("launchUri");
            intentData.add(uri.toString());
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Bundle.get returns the extra with its original type, so values may be String,
                // Integer, Boolean or any other bundled type.
                final Object value = extras.get(key);
                // Empty keys and null values are skipped together, again so no key is left without
                // a value.
                if (!TextUtils.isEmpty(key) && value != null) {
                    intentData.add(key);
                    intentData.add(value);
                }
            }
        }
        return intentData.toArray();
    }

    /**
     * Getting application meta-data named value
     *
     * @param key key of meta-data value
     * @return value as string or null (if value doesn't exist)
     */
    public static String getMetaValue(String key) {
        // Any exception, including a null activity or an absent meta-data bundle, is logged and
        // leaves the result as null.
        String result = null;
        try {
            Activity activity = UnityPlayer.currentActivity;
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            // Meta-data values can be Integer, Boolean, Float or String; String.valueOf renders
            // them, so an integer 5 becomes "5" and true becomes "true".
            if (applicationInfo.metaData.containsKey(key)) {
                result = String.valueOf(applicationInfo.metaData.get(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get meta value", e);
        }
        return result;
    }

    /**
     * Prompt user to enable notifications
     *
     */
    public static void showNotificationSettings() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        // Starting activities is posted to the UI thread so callers on the Unity thread can use
        // this directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The per-app notification settings action exists from API 26; older versions open
                // the app's own NotificationSettingsActivity instead.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(new Intent(activity, NotificationSettingsActivity.class));
                }
            }
        });
    }

    /**
     * Get time when notification was shown after click on notification
     *
     * @return Zero value if click was no on notification,
     * or value (System.currentTimeMillis) when it was show
     */
    public static long getNotificationShowTime() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Returns 0 when the preference has no stored value, the same value used when there is no
        // activity.
        return pref.getLong("com.zalvera.nativeservices.notification_show_time", 0);
    }

    /**
     * Formats with MessageFormat before sending to Unity as "OnError", so logE("Failed {0}", "x")
     * sends "Failed x"; single quotes in the pattern act as quoting characters and are not copied
     * through.
     */
    public static void logE(String message, Object... args) {
        CoreUtils.sendUnityMessage("OnError", MessageFormat.format(message, args));
    }

    /**
     * Chains two Play tasks, requesting review info and then launching the flow; the early
     * failures invoke the callback directly on the calling thread, while task results go through
     * CoreUtils.performUnityAction.
     */
    public static void requestReview(final UnityAction action) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            action.invoke(CallbackData.createStatusError("Activity not found"));
            return;
        }
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        if (manager == null) {
            action.invoke(CallbackData.createStatusError("Review manager can't be created"));
            return;
        }
        manager.requestReviewFlow().addOnCompleteListener(requestTask -> {
            // A successful launch task only means the flow finished; the Play review API does not
            // report whether a review was shown or submitted.
            if (requestTask.isSuccessful()) {
                // Got ReviewInfo
                ReviewInfo reviewInfo = requestTask.getResult();
                // The ReviewInfo from the first task is passed straight into the launch, so the
                // launch can only start after the request succeeds.
                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(launchTask -> {
                    if (launchTask.isSuccessful()) {
                        CoreUtils.performUnityAction(action, CallbackData.createStatusSuccess());
                    } else {
                        // Something went wrong
                        CoreUtils.performUnityAction(action, CallbackData.createStatusError(launchTask.getException().getMessage()));
                    }
                });
            } else {
                // There was some problem, continue regardless of the result.
                CoreUtils.performUnityAction(action, CallbackData.createStatusError(requestTask.getException().getMessage()));
            }
        });
    }

    /**
     * Handles immediate updates only. The callback gets success on RESULT_OK, an error with the
     * result code, "Update flow denied", or a JSON object {"Success":false} when no update is
     * available.
     */
    public static void requestUpdate(final UnityAction action) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            action.invoke(CallbackData.createStatusError("Activity not found"));
            return;
        }
        final AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
        if (manager == null) {
            action.invoke(CallbackData.createStatusError("App update manager can't be created"));
            return;
        }
        manager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

            // Every availability value other than UPDATE_AVAILABLE, such as no update or an update
            // already in progress, goes to the final branch.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // startUpdateFlow returns a task whose result is the activity result code of
                    // the update screen, compared below against RESULT_OK.
                    manager.startUpdateFlow(
                            appUpdateInfo,
                            activity,
                            AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
                    ).addOnSuccessListener(resultCode -> {
                        if (resultCode == Activity.RESULT_OK)
                            CoreUtils.performUnityAction(action, CallbackData.createStatusSuccess());
                        else
                            CoreUtils.performUnityAction(action,
                                                         CallbackData.createStatusError("Update failed with status " + resultCode));
                    }).addOnFailureListener(e -> CoreUtils.performUnityAction(action,
                                                                              CallbackData.createStatusError(
                                                                                      e.getMessage())));
                } else {
                    CoreUtils.performUnityAction(action, CallbackData.createStatusError("Update flow denied"));
                }
            } else {
                try {
                    // This is a plain object with Success false, not an error status, so the
                    // caller can tell "no update" apart from a failure.
                    CoreUtils.performUnityAction(action, new JSONObject().put("Success", false));
                } catch (JSONException e) {
                    logE("Request update json error " + e.getMessage());
                    CoreUtils.performUnityAction(action, CallbackData.createStatusError(e.getMessage()));
                }
            }
        }).addOnFailureListener(e -> CoreUtils.performUnityAction(action, CallbackData.createStatusError(e.getMessage())));
    }

    /**
     * Open system email client
     *
     * @param email   send to
     * @param subject message subject
     * @param text    message text
     */
    public static void sendEMail(String email, String subject, String text) {
        // The intent is built before the activity check, so nothing is started when there is no
        // activity.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        // The address is appended unencoded after "mailto:".
        intent.setData(Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The chooser is titled with the platform untitled string; when no app can
                    // handle it, the exception is reported to Unity through logE instead of
                    // crashing.
                    activity.startActivity(Intent.createChooser(intent, activity.getString(android.R.string.untitled)));
                } catch (ActivityNotFoundException ex) {
                    logE("No email clients installed");
                }
            }
        });
    }

    /**
     * Show system toast message
     *
     * @param text toast content
     */
    public static void showToast(String text) {
        // The toast is created on the UI thread, and the activity is read again inside the
        // runnable when it runs.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the mask under a key taken from a string resource in the activity's private
     * preferences, then applies it at once; apply() writes to disk later, but the in-memory value
     * is already updated, so the getStrictMode call inside tryEnableStrictMode sees it.
     */
    public static void setStrictMode(int value) {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(activity.getString(R.string.com_zalvera_strict_mode_value), value);
        editor.apply();
        tryEnableStrictMode(activity);
    }

    /**
     * Returns 0 when nothing was stored, which enables no policy.
     */
    public static int getStrictMode(Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getInt(activity.getString(R.string.com_zalvera_strict_mode_value), 0);
    }

    public static void tryEnableStrictMode(Activity activity) {
        // Policies are applied only for debuggable builds; release builds return without reading
        // the stored mask.
        boolean isDebug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!isDebug)
            return;
        int strictMode = getStrictMode(activity);
        // Each bit is tested on its own: 1 or 0x11 enable the thread policy, 0x10 or 0x11 the VM
        // policy, and a value such as 2 enables neither.
        if ((strictMode & STRICT_THREAD_POLICY) == STRICT_THREAD_POLICY) {
            Log.e(TAG, "Run thread policy");
            // penaltyDialog shows a dialog on each thread-policy violation in addition to the log
            // entry.
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyLog()
                            .penaltyDialog()
                            .build());
        }
        if ((strictMode & STRICT_VM_POLICY) == STRICT_VM_POLICY) {
            Log.e(TAG, "Run vm policy");
            // The VM policy logs violations and also sends them to the system DropBox.
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog()
                            .penaltyDropBox()
                            .build());
        }
    }

    /**
     * Reads the asset named "native_data"; a missing or malformed asset gives an empty object, so
     * the result is never null.
     */
    public static JSONObject getSettingsObject(Context context) {
        JSONObject obj = getJsonObject(context, "native_data");
        if (obj == null)
            obj = new JSONObject();
        return obj;
    }

    /**
     * The key is an asset path; the result is null on an I/O or JSON error or when nothing could
     * be read.
     */
    public static JSONObject getJsonObject(Context context, String key) {
        JSONObject obj = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(key);
            // The buffer size comes from available(), and the content is read with a single read
            // call.
            int size = is.available();

            byte[] buffer = new byte[size];
            int readSize = is.read(buffer);
            // read returns -1 at end of stream, so an empty asset returns null here; the finally
            // block still closes the stream.
            if (readSize <= 0)
                return null;
            String json = new String(buffer, StandardCharsets.UTF_8);
            obj = new JSONObject(json);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load embedded data due to I/O error", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to load embedded data due to wrong json format", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return obj;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // The name is the package name plus "_preferences", which is the file PreferenceManager
        // uses for default preferences, opened in private mode.
        return getSharedPreferences(context, context.getPackageName() + "_preferences");
    }

    public static SharedPreferences getUnitySharedPreferences(Context context) {
        // Opens the file named by the package name plus ".v2.playerprefs" in private mode.
        return getSharedPreferences(context, context.getPackageName() + ".v2.playerprefs");
    }

    private static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns free bytes of the storage chosen by getDefaultStorage, or 0 when there is no
     * activity or no directory.
     */
    public static long getFreeDiskSpace() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return 0;
        File storagePath = getDefaultStorage(activity);
        if (storagePath == null)
            return 0;
        StatFs free = new StatFs(storagePath.getAbsolutePath());
        return free.getFreeBytes();
    }

    /**
     * Uses the app's external files directory when external storage is mounted, otherwise internal
     * storage; getExternalFilesDir can still return null, which callers check.
     */
    private static File getDefaultStorage(Context context) {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                context.getExternalFilesDir(null) : context.getFilesDir();
    }

    /**
     * True means only that the request was posted; false is returned below API 26 or without an
     * activity. The outcome of capture is not reported back.
     */
    public static boolean setPointerCapture(final boolean isCapture) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return false;
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.findViewById(android.R.id.content);
                if (view != null) {
                    if (isCapture) view.requestPointerCapture();
                    else view.releasePointerCapture();
                }
            }
        });

        return true;
    }

    /**
     * A non-negative icon is passed to getSystemIcon as a system pointer type; true means only
     * that the change was posted to the UI thread.
     */
    public static boolean setPointerIcon(final int icon) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.findViewById(android.R.id.content);
                if (view != null) {
                    if (icon < 0) {
                        // Negative value hides the pointer with a blank 1x1 icon
                        view.setPointerIcon(
                                PointerIcon.create(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0, 0)
                        );
                    } else {
                        // The int is used as a PointerIcon type constant.
                        view.setPointerIcon(PointerIcon.getSystemIcon(activity, icon));
                    }
                }
            }
        });

        return true;
    }

    /**
     * Returns null for a null or empty string. Unparsable JSON gives an empty bundle, because the
     * bundle exists before parsing. Only String, Boolean, Long, Integer, Double and Float values
     * are copied; nested objects, arrays and JSON null are dropped, so {"a":1,"b":"x","c":[1]}
     * yields a=1 as int and b="x".
     */
    public static Bundle jsonToBundle(String jsonString) {
        Bundle bundle = null;
        if (!TextUtils.isEmpty(jsonString)) {
            bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = jsonObject.opt(key);
                    if (value instanceof String) {
                        bundle.putString(key, (String) value);
                        continue;
                    }
                    if (value instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) value);
                        continue;
                    }
                    // org.json stores a whole number as Integer when it fits and Long otherwise,
                    // so 5 goes to putInt and 5000000000 to putLong.
                    if (value instanceof Long) {
                        bundle.putLong(key, (Long) value);
                        continue;
                    }
                    if (value instanceof Integer) {
                        bundle.putInt(key, (Integer) value);
                        continue;
                    }
                    if (value instanceof Double) {
                        Double dValue = (Double) value;
                        // Infinite or NaN doubles are stored as 0.0, so an infinite value arrives
                        // as 0.0.
                        if (dValue.isInfinite() || dValue.isNaN())
                            dValue = 0.0;
                        bundle.putDouble(key, dValue);
                        continue;
                    }
                    if (value instanceof Float) {
                        Float fValue = (Float) value;
                        // Float values get the same rule, with infinite or NaN stored as 0.
                        if (fValue.isInfinite() || fValue.isNaN())
                            fValue = 0f;
                        bundle.putFloat(key, fValue);
                        continue;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Json deserialization error on converting to bundle", e);
            }
        }
        return bundle;
    }
}
