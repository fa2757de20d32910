/*
 * Registers notification channels from a JSON settings list and applies per-channel user
 * preferences to outgoing notifications. setup stores the list in a static field and, on Android
 * 8.0 and newer, creates or updates one system channel per usable entry. isChannelExists and
 * notificationDataForChannel read that same field, so before setup runs they report no channels
 * and let every notification through unchanged. notificationDataForChannel merges each channel's
 * JSON defaults with SharedPreferences overrides stored under a per-channel key prefix, then sets
 * sound, vibration, lights and priority on a Notification.Builder, with extra silencing at night.
 */
package com.zalvera.nativeservices.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationChannels extends SettingsDataInitializer {
    private static final String TAG = NotificationChannels.class.getSimpleName();
    /**
     * Preference keys are built as prefix + channel id + '.' + one of the suffixes below, for
     * example the prefix followed by "main.vibrate".
     */
    public static final String PREFERENCES_CHANNEL_PREFIX = "com.zalvera.nativeservices.notifications.channels.";
    public static final String PREFERENCE_CHANNEL_DISABLED = "disabled";
    public static final String PREFERENCE_CHANNEL_VIBRATE = "vibrate";
    public static final String PREFERENCE_CHANNEL_SOUND = "sound";
    public static final String PREFERENCE_CHANNEL_IMPORTANCE = "importance";

    /**
     * Holds the array handed to setup, shared by every method here, and stays null until setup has
     * run.
     */
    private static JSONArray channelsData;

    public static JSONArray getChannelsData() {
        return channelsData;
    }

    /**
     * Compares against each entry's "id" and skips entries that are not JSON objects; channelId
     * must not be null, because equals is called on it.
     */
    public static boolean isChannelExists(String channelId) {
        if (channelsData == null) {
            return false;
        }
        for (int i = 0; i < channelsData.length(); i++) {
            JSONObject channel = channelsData.optJSONObject(i);
            if (channel != null) {
                if (channelId.equals(channel.optString("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Quiet hours run from 23:00 to 09:59 on the device clock: hour 23 or hour 9 gives true, hour
     * 10 gives false.
     */
    private static boolean isNightTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 23 || hour < 10;
    }

    /**
     * Returns false only when the user preference has disabled the matched channel; when there is
     * no data or no entry matches, the builder is left untouched and true is returned.
     */
    public static boolean notificationDataForChannel(Context context, String channelId, Notification.Builder builder) {
        if (channelsData == null) {
            return true;
        }
        for (int i = 0; i < channelsData.length(); i++) {
            JSONObject channel = channelsData.optJSONObject(i);
            if (channel == null) {
                continue;
            }
            if (channelId.equals(channel.optString("id"))) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String prefsPrefix = PREFERENCES_CHANNEL_PREFIX + channelId + '.';

                boolean channelDisabled = prefs.getBoolean(prefsPrefix + PREFERENCE_CHANNEL_DISABLED, false);
                if (channelDisabled) {
                    return false;
                }
                int defaults = 0;

                // The stored sound preference defaults to the system default notification sound;
                // if parsing or setting it throws, the error is logged and the notification
                // continues.
                String soundUri = prefs.getString(prefsPrefix + PREFERENCE_CHANNEL_SOUND,
                        Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                try {
                    builder.setSound(Uri.parse(soundUri));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to parse sound uri property", e);
                }

                // Lights are requested in every branch, but vibration is added only when the
                // VIBRATE permission is granted and the user preference, or else the channel's
                // "vibration" flag (default true), allows it.
                PackageManager pm = context.getPackageManager();
                if (pm.checkPermission(Manifest.permission.VIBRATE, context.getPackageName())
                        == PackageManager.PERMISSION_GRANTED) {
                    boolean vibrate = prefs.getBoolean(prefsPrefix + PREFERENCE_CHANNEL_VIBRATE,
                            channel.optBoolean("vibration", true));
                    if (vibrate) {
                        defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                    } else {
                        defaults |= Notification.DEFAULT_LIGHTS;
                    }
                } else {
                    defaults |= Notification.DEFAULT_LIGHTS;
                }

                // Maps channel importance onto the pre-8.0 priority scale by subtracting
                // IMPORTANCE_DEFAULT (3) and clamping to PRIORITY_LOW..PRIORITY_MAX: importance 4
                // gives priority 1, 5 gives 2, and 1 gives -2, which is raised to -1.
                int importance = channel.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT);
                //noinspection WrongConstant
                importance = Math.max(Notification.PRIORITY_LOW,
                        Math.min(importance - NotificationManager.IMPORTANCE_DEFAULT, Notification.PRIORITY_MAX));
                // A stored importance preference is a string that already holds a priority and is
                // not clamped; a non-numeric value is logged and the mapped value is kept.
                try {
                    importance = Integer.parseInt(prefs.getString(prefsPrefix + PREFERENCE_CHANNEL_IMPORTANCE,
                            String.valueOf(importance)));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to parse importance property", e);
                }
                //noinspection WrongConstant
                builder.setPriority(importance);

                // Priority -1 or lower is silenced at any hour, and priority 0 only during quiet
                // hours; for example priority 0 at 23:30 plays no sound. setDefaults(0) also drops
                // the lights flag.
                if (importance <= Notification.PRIORITY_LOW || importance <= Notification.PRIORITY_DEFAULT && isNightTime()) {
                    builder.setSound(null);
                    defaults = 0;
                }
                builder.setDefaults(defaults);
                return true;
            }
        }
        return true;
    }

    /**
     * A missing, empty or non-array channel list is replaced by a single "main" channel, so at
     * least one channel always exists afterwards.
     */
    public static void setup(Context context, JSONObject settings) {
        if (settings.optJSONArray("notificationChannels") != null) {
            channelsData = settings.optJSONArray("notificationChannels");
        } else {
            channelsData = new JSONArray();
        }

        if (channelsData.length() == 0) {
            try {
                channelsData.put(new JSONObject().put("id", "main").put("importance", NotificationManager.IMPORTANCE_DEFAULT).put("name", "Main"));
            } catch (JSONException e) {
                Log.e(TAG, "Json serialization error", e);
            }
        }
        // Channel objects exist only from Android 8.0, so on older versions setup only keeps the
        // data for notificationDataForChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            List<String> newChannelIds = new ArrayList<>();
            for (int i = 0; i < channelsData.length(); i++) {
                JSONObject channel = channelsData.optJSONObject(i);
                if (channel == null) {
                    continue;
                }

                String channelId = channel.optString("id");
                // Entries whose id is empty or the text "null" get no system channel.
                if (TextUtils.isEmpty(channelId) || "null".equals(channelId)) {
                    continue;
                }
                newChannelIds.add(channelId);

                // System channels use the raw importance, clamped to
                // IMPORTANCE_NONE..IMPORTANCE_MAX (0..5), so 7 becomes 5 and -1 becomes 0.
                int importance = channel.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT);
                //noinspection WrongConstant
                importance = Math.max(NotificationManager.IMPORTANCE_NONE,
                        Math.min(importance, NotificationManager.IMPORTANCE_MAX));

                // The name may be a string resource name or literal text; when it resolves to
                // empty, the platform's "untitled" string is used.
                String name = getStringByResourceId(context, channel.optString("name"));
                if (TextUtils.isEmpty(name)) {
                    name = context.getString(android.R.string.untitled);
                }

                // Vibration and lights are set only when the channel is first created; an existing
                // channel just gets a new name and importance.
                NotificationChannel ch = notificationManager.getNotificationChannel(channelId);
                if (ch == null) {
                    ch = new NotificationChannel(channelId, name, importance);
                    ch.enableVibration(channel.optBoolean("vibration", true));
                    ch.enableLights(true);
                } else {
                    ch.setName(name);
                    //noinspection WrongConstant
                    ch.setImportance(importance);
                }

                // A missing description resolves to an empty string.
                ch.setDescription(getStringByResourceId(context, channel.optString("description")));
                if (channel.has("vibrationPattern")) {
                    JSONArray vibArray = channel.optJSONArray("vibrationPattern");
                    // Each array element is a duration in milliseconds; non-numeric elements read
                    // as 0, and an empty or non-array value leaves the pattern unchanged.
                    if ((vibArray != null) && (vibArray.length() > 0)) {
                        long[] pattern = new long[vibArray.length()];
                        for (int j = 0; j < vibArray.length(); j++) {
                            pattern[j] = vibArray.optLong(j);
                        }
                        ch.setVibrationPattern(pattern);
                    }
                }
                notificationManager.createNotificationChannel(ch);
            }
        }
    }
}
