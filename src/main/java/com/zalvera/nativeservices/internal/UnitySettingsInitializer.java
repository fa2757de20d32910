/*
 * Chooses the Unity graphics-API command-line argument, such as "-force-vulkan", by matching
 * device conditions from embedded JSON settings, and stores each decision as analytics in
 * SharedPreferences. getUnityCmdArguments reads the app version, decides whether to evaluate
 * again, and calls prepareSettings. prepareSettings walks the renderer keys and uses
 * checkCondition to test each key's condition list against device model, app version, SDK level
 * and lazily probed Vulkan GPU data. The chosen argument is saved to preferences and then read
 * back as the result. update separately schedules a NativeJobService download of a settings URL.
 */
package com.zalvera.nativeservices.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalvera.nativeservices.NativeJobService;
import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.glcheck.VulkanCheck;
import com.zalvera.nativeservices.glcheck.VulkanInfo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitySettingsInitializer {
    private final static String TAG = UnitySettingsInitializer.class.getSimpleName();
    private static int applicationVersionCode;
    /**
     * Despite its name, this holds the version name packed into an int by convertVersionToInt, so
     * it can be compared numerically against versionMin and versionMax.
     */
    private static int applicationVersionName;
    /**
     * Volatile so that the double-checked lazy initialisation in getVulkanInfo publishes a fully
     * built object to other threads.
     */
    private static volatile VulkanInfo vulkanInfo;

    /**
     * Keeps a rolling JSON history of initialisation records; a saved string that fails to parse
     * is discarded and the history starts afresh.
     */
    public static void addInitAnalytics(Context context, InitializationAnalytics analytics) {
        SharedPreferences sp = Utils.getUnitySharedPreferences(context);
        String savedAnalyticsStr = sp.getString("com.zalvera.nativeservices.init_analytics", "[]");
        JSONArray savedAnalytics;
        try {
            savedAnalytics = new JSONArray(savedAnalyticsStr);
        } catch (JSONException e) {
            Log.w(TAG, "Failed to deserialize saved initialization analytics. Ignore", e);
            savedAnalytics = new JSONArray();
        }

        // Once the history holds three or more records, the oldest is dropped before appending, so
        // a history of three stays at three.
        if (savedAnalytics.length() > 2) {
            savedAnalytics.remove(0);
        }
        savedAnalytics.put(analytics.toJson());
        sp.edit().putString("com.zalvera.nativeservices.init_analytics", savedAnalytics.toString()).apply();
    }

    /**
     * The array is a list of alternatives and each object is a list of requirements: the first
     * object whose keys all pass makes this return true. As a side effect, analytics fields are
     * overwritten for every condition tested.
     */
    private static boolean checkCondition(JSONArray conditions, InitializationAnalytics analytics) {
        if (conditions == null || conditions.length() == 0) {
            return false;
        }
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.optJSONObject(i);
            if (condition == null) {
                continue;
            }
            StringBuilder conditionDetails = new StringBuilder();
            // The model text is "MANUFACTURER,MODEL", so a "model" condition value must be written
            // in that same comma-joined form.
            analytics.model = Build.MANUFACTURER + ',' + Build.MODEL;
            analytics.appVersionCode = applicationVersionCode;
            analytics.appVersionName = applicationVersionName;
            // A condition without any recognised key never matches
            boolean isConditionFalse = true;
            // Keys are visited in JSONObject iteration order, and the first failing key stops the
            // loop, so later keys are neither checked nor added to conditionDetails.
            for (Iterator<String> it = condition.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = condition.optString(key);
                conditionDetails.append(";").append(key).append("=").append(value);
                switch (key) {
                    case "model":
                        isConditionFalse = !analytics.model.equals(value);
                        analytics.addModelEquality(value, !isConditionFalse);
                        break;
                    // Version strings are packed before comparing: with versionMin "1.2" (102),
                    // app version "1.3" (103) passes and "1.1" (101) fails.
                    case "versionMin":
                        try {
                            isConditionFalse = applicationVersionName < convertVersionToInt(value);
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "Wrong number in condition " + value, nfe);
                            isConditionFalse = true;
                        }
                        break;
                    case "versionMax":
                        try {
                            isConditionFalse = applicationVersionName > convertVersionToInt(value);
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "Wrong number in condition " + value, nfe);
                            isConditionFalse = true;
                        }
                        break;
                    // A minimum SDK level: the value "29" fails on SDK 28.
                    case "androidSdk":
                        try {
                            isConditionFalse = Build.VERSION.SDK_INT < Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "Wrong number in condition " + value, nfe);
                            isConditionFalse = true;
                        }
                        break;
                    // The first Vulkan-based key probes the GPU. Anything the probe throws is not
                    // caught here and propagates to prepareSettings, which then takes the fallback
                    // path.
                    case "vendorId":
                        String vendorId = Long.toString(UnitySettingsInitializer.getVulkanInfo().vendorId);
                        isConditionFalse = !vendorId.equals(value);
                        analytics.vendorId = vendorId;
                        break;
                    case "deviceId":
                        String deviceId = Long.toString(UnitySettingsInitializer.getVulkanInfo().deviceId);
                        isConditionFalse = !deviceId.equals(value);
                        analytics.deviceId = deviceId;
                        break;
                    // A minimum driver version, compared as a decimal long.
                    case "driverVersion":
                        try {
                            long version = UnitySettingsInitializer.getVulkanInfo().driverVersion;
                            isConditionFalse = version < Long.parseLong(value);
                            analytics.driverVersion = version;
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "Wrong number in condition " + value, nfe);
                            isConditionFalse = true;
                        }
                        break;
                    case "gpuName":
                        String gpuName = UnitySettingsInitializer.getVulkanInfo().deviceName;
                        // An empty gpuName value never matches.
                        isConditionFalse = TextUtils.isEmpty(value) || !value.equals(gpuName);
                        analytics.gpuName = gpuName;
                        break;
                }
                if (isConditionFalse) {
                    break;
                }
            }

            // Copies GPU details into the analytics whenever the probe has already run, even when
            // this condition did not use or did not match them.
            if (vulkanInfo != null) {
                analytics.vendorId = Long.toString(vulkanInfo.vendorId);
                analytics.deviceId = Long.toString(vulkanInfo.deviceId);
                analytics.driverVersion = vulkanInfo.driverVersion;
                analytics.gpuName = vulkanInfo.deviceName;
            }

            if (!isConditionFalse) {
                Log.d(TAG, "Condition is matched: " + condition);
                // Drops the leading ';', so a match on androidSdk 29 and driverVersion 100 is
                // recorded as "androidSdk=29;driverVersion=100", in visit order.
                analytics.conditionMatched = conditionDetails.substring(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Packs each dot-separated part as two decimal digits: "1.2.3" gives ((1*100)+2)*100+3 =
     * 10203. Empty input gives 0, and a non-numeric part stops parsing, so "1.2.x" keeps 102.
     */
    private static int convertVersionToInt(String versionName) {
        int version = 0;
        if (!TextUtils.isEmpty(versionName)) {
            try {
                String[] parts = versionName.split("\\.");
                for (String part : parts) {
                    version = version * 100 + Integer.parseInt(part);
                }
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Failed to parse version name " + versionName);
            }
        }
        return version;
    }

    public static String getUnityCmdArguments(Context context) {
        // Android 8.1 (API 27) and lower always get GLES 3.0, without reading preferences or
        // settings.
        if (isUnsupportedAndroid()) {
            return "-force-gles30";
        }
        setupApplicationVersion(context);
        SharedPreferences prefs = Utils.getUnitySharedPreferences(context);
        // Settings are evaluated again when the version code changes, or while the attempt counter
        // is 1 to 3. Each FALLBACK result raises the counter and any other result resets it to 0,
        // so after four FALLBACK results in a row the evaluation stops until the next version.
        int savedVersion = prefs.getInt("com.zalvera.nativeservices.unity_settings_appver", 0);
        boolean versionChanged = savedVersion != applicationVersionCode;
        int settingsFailed = versionChanged ? 0 : prefs.getInt("com.zalvera.nativeservices.unity_settings_attempts", 0);
        if (versionChanged || (settingsFailed > 0 && settingsFailed < 4)) {
            // Apply embedded settings
            JSONObject settings = Utils.getJsonObject(context, "initialization_data");
            if (settings != null) {
                try {
                    InitializationAnalytics analytics = prepareSettings(settings, prefs);
                    if (analytics.space == InitializationAnalytics.Space.FALLBACK) {
                        settingsFailed++;
                    } else {
                        settingsFailed = 0;
                    }
                    prefs.edit()
                            .remove("com.zalvera.nativeservices.unity_settings_etag")
                            .putInt("com.zalvera.nativeservices.unity_settings_attempts", settingsFailed)
                            .putInt("com.zalvera.nativeservices.unity_settings_appver", applicationVersionCode)
                            .apply();

                    analytics.type = InitializationAnalytics.InitType.EMBEDDED;
                    analytics.attemptsCount = settingsFailed;
                    addInitAnalytics(context.getApplicationContext(), analytics);

                    Log.v(TAG, "Embedded settings applied");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse embedded settings", e);
                    // Here neither the attempt counter nor the version is saved, so after a
                    // version change the next launch evaluates again.
                    addInitAnalytics(context.getApplicationContext(),
                            new InitializationAnalytics(InitializationAnalytics.InitType.EMBEDDED, e));
                }
            }
        }

        // Returns whatever argument was last stored, including one from an earlier run when
        // evaluation was skipped, or "" if nothing was ever stored.
        return Utils.getUnitySharedPreferences(context).getString("com.zalvera.nativeservices.unity_cmd_arguments", "");
    }

    /**
     * Probes at most once per successful call, with locking only on the first access. If
     * VulkanCheck.getInfo throws, the field stays null and the next call tries again.
     */
    private static VulkanInfo getVulkanInfo() {
        if (vulkanInfo == null) {
            synchronized (VulkanInfo.class) {
                if (vulkanInfo == null) {
                    vulkanInfo = VulkanCheck.getInfo();
                }
            }
        }
        return vulkanInfo;
    }

    private static boolean isUnsupportedAndroid() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1;
    }

    public static InitializationAnalytics prepareSettings(JSONObject settings, SharedPreferences prefs) throws JSONException {
        InitializationAnalytics analytics = new InitializationAnalytics();
        long startTime = System.currentTimeMillis();
        String effectiveSettings = null;
        // The first renderer key whose conditions match wins, so the JSONObject's key order
        // decides ties.
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String key = it.next();
            String unityParam = prepareUnityParam(key);
            // The "default" and "fallback" entries also end up here, because they are not renderer
            // names.
            if (TextUtils.isEmpty(unityParam)) {
                // Skip unknown settings
                continue;
            }
            try {
                // A non-array value reads as null, which checkCondition treats as no match.
                JSONArray conditions = settings.optJSONArray(key);
                if (checkCondition(conditions, analytics)) {
                    Log.d(TAG, "Settings applied for " + key);
                    analytics.space = InitializationAnalytics.Space.CONDITION;
                    effectiveSettings = key;
                    break;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to get vulkan info", e);
                // Without a "fallback" key, effectiveSettings stays null, so the default branch
                // below replaces it and reports DEFAULT as the space, while the error message is
                // kept.
                if (settings.has("fallback")) {
                    effectiveSettings = settings.optString("fallback", "");
                }
                Log.d(TAG, "Fallback settings " + effectiveSettings + " applied due to error");
                analytics.space = InitializationAnalytics.Space.FALLBACK;
                analytics.error = e.getMessage();
                break;
            }
        }

        if (effectiveSettings == null) {
            effectiveSettings = settings.optString("default", "");
            Log.d(TAG, "Use default settings " + effectiveSettings);
            analytics.space = InitializationAnalytics.Space.DEFAULT;
        }

        // effectiveSettings is never null at this point; a value that is not a renderer name
        // yields "", and that empty string is saved as the argument.
        String parameter = prepareUnityParam(effectiveSettings);
        Log.d(TAG, "Apply unity arguments: " + parameter);
        analytics.unityArgs = parameter;
        prefs.edit().putString("com.zalvera.nativeservices.unity_cmd_arguments", parameter).apply();
        Log.d(TAG, "Unity command line arguments saved: " + parameter);
        // Elapsed wall-clock milliseconds for the whole selection, stored as an int.
        analytics.processingTime = (int) (System.currentTimeMillis() - startTime);
        return analytics;
    }

    /**
     * Accepts only the listed renderer names: "gles31aep" becomes "-force-gles31aep", and any
     * other value becomes "".
     */
    private static String prepareUnityParam(String value) {
        switch (value) {
            case "gles":
            case "gles20":
            case "gles30":
            case "gles31":
            case "gles31aep":
            case "gles32":
            case "vulkan":
                return "-force-" + value;
            default:
                return "";
        }
    }

    /**
     * If the package lookup fails, both version fields keep their previous values, which start at
     * 0.
     */
    private static void setupApplicationVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersionCode = info.versionCode;
            applicationVersionName = convertVersionToInt(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get application version", e);
        }
    }

    /**
     * Does nothing on Android 8.1 and lower, or when the settings have no usable
     * "unityInitParamsUrl".
     */
    public static void update(Context context) {
        if (isUnsupportedAndroid()) return;

        JSONObject settings = Utils.getSettingsObject(context);
        if (!settings.has("unityInitParamsUrl")) return;

        String url = settings.optString("unityInitParamsUrl");
        if (!TextUtils.isEmpty(url) && !"null".equals(url)) {
            PersistableBundle jobExtras = new PersistableBundle();
            jobExtras.putString(NativeJobService.DOWNLOAD_URL_PARAM, url);
            // The fixed JOB_ID makes a new schedule replace any pending download job, and the job
            // may run on any network type.
            JobInfo job = new JobInfo.Builder(NativeJobService.JOB_ID, new ComponentName(context, NativeJobService.class))
                    .setExtras(jobExtras).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null && jobScheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) {
                Log.d(TAG, "Download init setting was scheduled");
            } else {
                Log.e(TAG, "Failed to start NativeJobService");
            }
        }
    }
}
