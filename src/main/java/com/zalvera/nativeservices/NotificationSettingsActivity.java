/*
 * Builds the whole preference screen in code, with no XML. There is one category per channel, and
 * each preference key is PREFERENCES_CHANNEL_PREFIX + id + '.' + setting name. Changing a key here
 * changes where the value is stored, so the NotificationChannels reader must use the same
 * constants. PreferenceActivity persists each change itself.
 */
package com.zalvera.nativeservices;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalvera.nativeservices.internal.NotificationChannels;
import com.zalvera.nativeservices.internal.SettingsDataInitializer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's own notification settings below API 26: for every channel with an id, the four
 * choices that NotificationChannels.notificationDataForChannel reads from the default shared
 * preferences.
 */
public class NotificationSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this;
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        // The screen is attached before the channel check, so a missing channel list still shows
        // an empty screen.
        setPreferenceScreen(screen);

        JSONArray channels = NotificationChannels.getChannelsData();
        // With no channel data there is nothing to list, and the screen stays empty.
        if (channels == null) {
            return;
        }
        for (int i = 0; i < channels.length(); i++) {
            // A non-object entry gives null here and a missing id gives "". For {"id": null},
            // optString returns the text "null", which is why that string is also skipped.
            JSONObject channel = channels.optJSONObject(i);
            String channelId = channel != null ? channel.optString("id") : null;
            if (TextUtils.isEmpty(channelId) || "null".equals(channelId)) {
                continue;
            }
            // For example, channel id "main" gives the prefix PREFERENCES_CHANNEL_PREFIX +
            // "main.". The trailing dot separates the id from the setting name appended below.
            String prefix = NotificationChannels.PREFERENCES_CHANNEL_PREFIX + channelId + '.';

            PreferenceCategory category = new PreferenceCategory(context);
            // The channel's "name" is resolved as a resource name. If it resolves to nothing, the
            // category is titled with the raw id.
            String title = SettingsDataInitializer.getStringByResourceId(context, channel.optString("name"));
            category.setTitle(TextUtils.isEmpty(title) ? channelId : title);
            screen.addPreference(category);

            CheckBoxPreference disabled = new CheckBoxPreference(context);
            disabled.setKey(prefix + NotificationChannels.PREFERENCE_CHANNEL_DISABLED);
            disabled.setTitle(R.string.com_zalvera_nativeservices_channel_disabled);
            // A default applies only while the key has never been stored. Once the user changes
            // the box, the stored value wins.
            disabled.setDefaultValue(false);
            category.addPreference(disabled);

            CheckBoxPreference vibrate = new CheckBoxPreference(context);
            vibrate.setKey(prefix + NotificationChannels.PREFERENCE_CHANNEL_VIBRATE);
            vibrate.setTitle(R.string.com_zalvera_nativeservices_channel_vibrate);
            // The vibrate default follows the channel's "vibration" flag, and is true when that
            // flag is absent.
            vibrate.setDefaultValue(channel.optBoolean("vibration", true));
            category.addPreference(vibrate);

            RingtonePreference sound = new RingtonePreference(context);
            sound.setKey(prefix + NotificationChannels.PREFERENCE_CHANNEL_SOUND);
            sound.setTitle(R.string.com_zalvera_nativeservices_channel_sound);
            sound.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
            // The sound default is the system default notification sound, stored as a URI string.
            sound.setDefaultValue(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            category.addPreference(sound);

            // The importance list has no default, so its key stays absent until the user picks a
            // value. The "%s" summary shows the chosen entry's name.
            ListPreference importance = new ListPreference(context);
            importance.setKey(prefix + NotificationChannels.PREFERENCE_CHANNEL_IMPORTANCE);
            importance.setTitle(R.string.com_zalvera_nativeservices_channel_importance);
            // The names array and the values array are matched by position, so they must have the
            // same length and order.
            importance.setEntries(R.array.com_zalvera_nativeservices_importance_names);
            importance.setEntryValues(R.array.com_zalvera_nativeservices_importance_values);
            importance.setSummary("%s");
            category.addPreference(importance);
        }
    }
}
