/*
 * Posts JSON results to Unity-side handlers through one static Handler, so they run on the looper
 * of the thread that called setup. setup must therefore run before any executeOnUnity call,
 * because the Handler starts null.
 */
package com.zalvera.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zalvera.auth.internal.PSAuthException;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class PlatformUtils {
    private static Handler unityThreadHandler;

    /**
     * Nothing is posted for a null handler, and null data is passed through as is.
     */
    public static void executeOnUnity(final CallbackJsonHandler jsonHandler, final JSONObject data) {
        if (jsonHandler == null) {
            return;
        }
        executeOnUnity(new Runnable() {
            @Override
            public void run() {
                jsonHandler.onHandleResult(data);
            }
        });
    }

    private static void executeOnUnity(Runnable r) {
        unityThreadHandler.post(r);
    }

    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    public static Context getUnityContext() {
        return getUnityActivity().getBaseContext();
    }

    /**
     * Adds an error object with code and message only when error is non-null. If serialization
     * throws, it returns an empty object with no success key.
     */
    public static JSONObject makeResult(boolean success, PSAuthException error) {
        try {
            JSONObject result = new JSONObject().put("success", success);
            if (error != null) {
                result.put(
                    "error",
                    new JSONObject().put("code", error.getCode()).put("message", error.getMessage())
                );
            }
            return result;
        } catch (Exception e) {
            Log.e("AuthClient", "Serialization error", e);
        }
        return new JSONObject();
    }

    public static void setup() {
        unityThreadHandler = new Handler();
    }
}
