/*
 * Keeps string settings in one private SharedPreferences file, split by key prefix. Package
 * callers use the auth_ space with an explicit Context, and public callers use the user_ space
 * through the current Unity activity's context. Writes use apply, and user writes also tell
 * BackupManager that data changed.
 */
package com.zalvera.auth;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class AuthPreferences {
    static final String PREFERENCES_NAME = "auth_preferences";

    private AuthPreferences() {
        throw new UnsupportedOperationException("Only static instance");
    }

    /**
     * Reads auth_ plus key, and a missing entry yields defaultVal.
     */
    static String getPrefString(Context context, String key, String defaultVal) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(
            "auth_" + key,
            defaultVal
        );
    }

    /**
     * A null or empty key returns null without reading, and a missing entry also yields null.
     */
    public static String getUserString(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        final Context context = PlatformUtils.getUnityContext();
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(
            "user_" + key,
            null
        );
    }

    static void setPrefString(Context context, String key, String val) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("auth_" + key, val)
            .apply();
    }

    /**
     * A null or empty key is ignored, and a null val deletes user_ plus key instead of storing
     * null.
     */
    public static void setUserString(String key, String val) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        final Context context = PlatformUtils.getUnityContext();
        final SharedPreferences preferences = context.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        if (val != null) {
            editor.putString("user_" + key, val).apply();
        } else {
            editor.remove("user_" + key).apply();
        }

        // Runs after removals too, so a cleared value is also scheduled for backup.
        BackupManager backupManager = new BackupManager(context);
        backupManager.dataChanged();
    }
}
