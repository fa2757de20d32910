/*
 * Robolectric tests check two paths into notification settings. The first expects the settings
 * helper to open the system notification screen for this app and to read the show time from the
 * default shared preferences. The second expects channels configured through NotificationChannels
 * to become a preference screen. Values changed on that screen then show up in the Notification
 * that NotificationChannelsTest.data builds for the same channel.
 */
package com.zalvera.nativeservices;

import static com.zalvera.nativeservices.internal.NotificationChannels.PREFERENCES_CHANNEL_PREFIX;
import static com.zalvera.nativeservices.internal.NotificationChannelsTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zalvera.UnityHost;
import com.zalvera.nativeservices.internal.NotificationChannels;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    @Test
    public void showsSystemScreenAndShowTime() {
        Activity activity = UnityHost.start().get();
        // The helper starts the intent from the Unity host activity, so the activity's shadow
        // records it and no real screen opens.
        Utils.showNotificationSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.zalvera.nativeservices", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The show time reads as 0 until the key exists. Writing 42 straight into the default
        // preferences, with commit so it lands at once, shows that the getter reads that exact
        // key.
        assertEquals(0, Utils.getNotificationShowTime());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("com.zalvera.nativeservices.notification_show_time", 42).commit();
        assertEquals(42, Utils.getNotificationShowTime());
    }

    @Test
    public void activityChangesWhatChannelsRead() throws Exception {
        Activity activity = UnityHost.start().get();
        // The four entries are: "a", with importance 4 and vibration off; one with a name but no
        // id; "b", whose name is the resource name checked below; and "c", which has only an id.
        NotificationChannels.setup(activity, new JSONObject("{\"notificationChannels\":"
                + "[{\"id\":\"a\",\"name\":\"Alpha\",\"importance\":4,\"vibration\":false},{\"name\":\"x\"},"
                + "{\"id\":\"b\",\"name\":\"com_zalvera_nativeservices_notification_settings\"},{\"id\":\"c\"}]}"));
        PreferenceActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        // Only three preferences appear because the entry without an id gets none.
        assertEquals(3, screen.getPreferenceScreen().getPreferenceCount());
        assertEquals("Alpha", screen.getPreferenceScreen().getPreference(0).getTitle());
        // Channel "b" is titled with the text "Notifications" rather than its raw resource name.
        assertEquals("Notifications", screen.getPreferenceScreen().getPreference(1).getTitle());
        // With no name given, the id "c" serves as the title.
        assertEquals("c", screen.getPreferenceScreen().getPreference(2).getTitle());
        // Each channel gets four keys of the form prefix + id + "." + field. Here they are checked
        // for "b".
        for (String key : new String[]{"b.disabled", "b.vibrate", "b.sound", "b.importance"}) {
            assertNotNull(key, screen.findPreference(PREFERENCES_CHANNEL_PREFIX + key));
        }
        String a = PREFERENCES_CHANNEL_PREFIX + "a.";
        Notification n = data(activity, "a", true);
        // The configured importance 4 comes out as priority 1, and vibration false leaves
        // DEFAULT_VIBRATE unset.
        assertEquals(1, n.priority);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        ((CheckBoxPreference) screen.findPreference(a + "vibrate")).setChecked(true);
        ((ListPreference) screen.findPreference(a + "importance")).setValue("2");
        // The builder is rebuilt so that it reads the preferences just written. The list value "2"
        // now shows up as priority 2, and the checked box turns vibration on.
        n = data(activity, "a", true);
        assertEquals(2, n.priority);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
        ((CheckBoxPreference) screen.findPreference(a + "disabled")).setChecked(true);
        // Once the channel is marked disabled, notificationDataForChannel must return false, and
        // data asserts that.
        data(activity, "a", false);
    }
}
