/*
 * Collects diagnostic fields about one initialization attempt and serializes them into a flat JSON
 * object. Callers fill the public fields directly, or use the constructor that takes an exception
 * to record only a source and an error message. addModelEquality sorts model strings into matched
 * and not-matched lists. toJson writes each field through helpers that skip null references, empty
 * lists or zero counts.
 */
package com.zalvera.nativeservices.internal;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializationAnalytics {
    private static final String TAG = "InitializationAnalytics";
    public InitType type;
    public Space space;
    public String error;
    public String unityArgs;
    public String model;
    /**
     * Both lists are joined with ';' in toJson and left out of the output while empty.
     */
    public ArrayList<String> modelNotMatched = new ArrayList<>();
    public ArrayList<String> modelMatched = new ArrayList<>();
    public String conditionMatched;
    public String vendorId;
    public String deviceId;
    public String gpuName;
    public long driverVersion;
    public int appVersionCode;
    public int appVersionName;
    public String etag;
    public String hash;
    public int processingTime;
    public int attemptsCount;

    public InitializationAnalytics() {
    }

    /**
     * The error is the exception's message; if that message is null, toJson omits the Error key.
     */
    public InitializationAnalytics(InitType source, Exception ex) {
        type = source;
        error = ex.getMessage();
    }

    public enum InitType {
        EMBEDDED,
        REMOTE
    }

    public enum Space {
        DEFAULT,
        CONDITION,
        FALLBACK
    }

    public void addModelEquality(String model, boolean equals) {
        if (model == null) {
            // A null model is replaced by a fixed placeholder so the comparison still appears in
            // the joined list.
            model = "{null}";
        }

        if (equals) {
            modelMatched.add(model);
        } else {
            modelNotMatched.add(model);
        }
    }

    private void putIfNotNull(JSONObject json, String key, Object value) {
        try {
            if (value != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize initialization analytics", e);
        }
    }

    /**
     * Chosen over the Object overload for the two ArrayList fields because it is more specific, so
     * lists become one ';'-separated string.
     */
    private void putIfNotNull(JSONObject json, String key, List<String> value) {
        try {
            if (value != null && !value.isEmpty()) {
                json.put(key, TextUtils.join(";", value));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize initialization analytics", e);
        }
    }

    private void putIfNotZero(JSONObject json, String key, int value)
    {
        try {
            if (value != 0) {
                json.put(key, value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize initialization analytics", e);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // type must be set before this call, because toString is called on it directly. Error-only
        // records have no space.
        putIfNotNull(json, "Type", type.toString().toLowerCase(Locale.ROOT));
        putIfNotNull(json, "Space", space != null ? space.toString().toLowerCase(Locale.ROOT) : null);
        putIfNotNull(json, "Error", error);
        putIfNotNull(json, "UnityArgs", unityArgs);
        putIfNotNull(json, "Model", model);
        putIfNotNull(json, "ModelNotMatched", modelNotMatched);
        putIfNotNull(json, "ModelMatched", modelMatched);
        putIfNotNull(json, "ConditionMatched", conditionMatched);
        putIfNotNull(json, "VendorId", vendorId);
        putIfNotNull(json, "DeviceId", deviceId);
        putIfNotNull(json, "GpuName", gpuName);
        // These primitives are boxed when passed as Object and are therefore never null, so they
        // are always written, even when 0.
        putIfNotNull(json, "DriverVersion", driverVersion);
        putIfNotNull(json, "AppVersionCode", appVersionCode);
        putIfNotNull(json, "AppVersionName", appVersionName);
        putIfNotNull(json, "Etag", etag);
        putIfNotNull(json, "Hash", hash);
        // Unlike the keys above, these two are omitted when the value is 0.
        putIfNotZero(json, "ProcessingTime", processingTime);
        putIfNotZero(json, "AttemptsCount", attemptsCount);

        return json;
    }
}
