/*
 * Robolectric tests cover NotificationChannels. They expect setup to create a default "main"
 * channel and to clamp importance into the platform range. They also expect
 * notificationDataForChannel to fill a Notification.Builder from the channel's importance, its
 * stored preferences and the local time of day. The helper data is public so
 * NotificationSettingsActivityTest can reuse it, and hour shifts the default time zone to simulate
 * day or night.
 */
package com.zalvera.nativeservices.internal;

import static android.app.Notification.DEFAULT_LIGHTS;
import static android.app.Notification.DEFAULT_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zalvera.UnityHost;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {
    private Context context;

    /**
     * Asserts whether the channel may show a notification, then builds the result so the test can
     * read priority, sound and defaults.
     */
    public static Notification data(Context context, String id, boolean shown) {
        Notification.Builder builder = new Notification.Builder(context, id);
        assertEquals(shown, NotificationChannels.notificationDataForChannel(context, id, builder));
        return builder.build();
    }

    private void setup(String channels) throws Exception {
        context = UnityHost.start().get();
        NotificationChannels.setup(context, new JSONObject("{\"notificationChannels\":" + channels + "}"));
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Picks a GMT offset in -12..11 that makes the local hour h. For example, at 20 UTC with h 3:
     * floorMod(3-20+12, 24)-12 = 7, so GMT+7, and 20+7 gives 3. The UTC hour is read once at call
     * time.
     */
    private static void hour(int h) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(h - utc + 12, 24) - 12)));
    }

    @Test
    public void setupWithoutChannelsMakesMainAndClampsImportance() throws Exception {
        setup("[]");
        // With an empty list, one "main" channel is created with importance 3 and the name "Main".
        assertEquals("[{\"id\":\"main\",\"importance\":3,\"name\":\"Main\"}]", NotificationChannels.getChannelsData().toString());
        // Setup with no notificationChannels key at all still leaves "main" in place.
        NotificationChannels.setup(context, new JSONObject());
        assertTrue(NotificationChannels.isChannelExists("main"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("main").getImportance());

        // Importance 9 is clamped to IMPORTANCE_MAX and -5 to IMPORTANCE_NONE.
        setup("[{\"id\":\"hi\",\"importance\":9},{\"id\":\"lo\",\"importance\":-5}]");
        assertEquals(NotificationManager.IMPORTANCE_MAX, manager.getNotificationChannel("hi").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("lo").getImportance());
        // Max importance maps to priority 2. None maps to priority -1 with no sound and no
        // defaults.
        assertEquals(2, data(context, "hi", true).priority);
        Notification low = data(context, "lo", true);
        assertEquals(-1, low.priority);
        assertNull(low.sound);
        assertEquals(0, low.defaults);
    }

    @Test
    public void dataForChannelFollowsPreferencesAndNight() throws Exception {
        setup("[{\"id\":\"c\",\"importance\":3}]");
        TimeZone zone = TimeZone.getDefault();
        try {
            // Hour 15 counts as day: importance 3 gives priority 0, the default notification
            // sound, and lights plus vibrate.
            hour(15);
            Notification day = data(context, "c", true);
            assertEquals(0, day.priority);
            assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, day.sound);
            assertEquals(DEFAULT_LIGHTS | DEFAULT_VIBRATE, day.defaults);
            // A stored sound URI replaces the default sound and leaves the defaults as they were.
            prefs().putString(NotificationChannels.PREFERENCES_CHANNEL_PREFIX + "c.sound", "content://media/7").commit();
            Notification custom = data(context, "c", true);
            assertEquals(Uri.parse("content://media/7"), custom.sound);
            assertEquals(DEFAULT_LIGHTS | DEFAULT_VIBRATE, custom.defaults);
            // Hour 3 counts as night, so both the sound and the defaults are cleared.
            hour(3);
            Notification night = data(context, "c", true);
            assertNull(night.sound);
            assertEquals(0, night.defaults);
            // Even at hour 3, a stored importance of "1" gives priority 1 with lights and vibrate
            // back on.
            prefs().putString(NotificationChannels.PREFERENCES_CHANNEL_PREFIX + "c.importance", "1").commit();
            assertEquals(1, data(context, "c", true).priority);
            assertEquals(DEFAULT_LIGHTS | DEFAULT_VIBRATE, data(context, "c", true).defaults);
        } finally {
            // The zone is restored in finally so other tests see the real local time.
            TimeZone.setDefault(zone);
        }
        // A stored disabled flag makes the call return false.
        prefs().putBoolean(NotificationChannels.PREFERENCES_CHANNEL_PREFIX + "c.disabled", true).commit();
        data(context, "c", false);
    }
}
