/*
 * Robolectric tests cover ANR detection. Reports are read from log lines tagged
 * FirebaseCrashlytics. One test expects the watchdog to report a stalled thread, and expects a
 * saved dump to be reported again and deleted. The other expects a choice stored in the default
 * preferences to win over the anr_detect value passed to setup, and expects disabling with true to
 * store false.
 */
package com.zalvera.nativeservices.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.anrwatchdog.ANRError;
import com.zalvera.UnityHost;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ANRControllerTest {
    private static final String KEY = "com.zalvera.nativeservices.anr_detect";

    /**
     * Polls at most 150 times at 100 ms, about 15 seconds, until count reports are logged. It
     * returns whatever exists on timeout, so the size assertion catches a missing report.
     */
    private static List<ShadowLog.LogItem> reports(int count) throws InterruptedException {
        for (int i = 0; i < 150 && ShadowLog.getLogsForTag("FirebaseCrashlytics").size() < count; i++) {
            Thread.sleep(100);
        }
        return ShadowLog.getLogsForTag("FirebaseCrashlytics");
    }

    @Test
    public void blockedMainThreadAndSavedDumpAreReported() throws Exception {
        Activity activity = UnityHost.start().get();
        File dumps = new File(activity.getFilesDir(), "anrs");
        try {
            ANRController.enableWatchDog(false);
            assertNotNull(ANRController.getWatchDog());
            // While reports sleeps, the test thread stays busy, and the first report logged
            // carries the ANRError.
            ANRError error = (ANRError) reports(1).get(0).throwable;
            // The watchdog is stopped first so that the only second report comes from the saved
            // dump.
            ANRController.disableWatchDog(true);
            ANRDumper.saveAnr(activity, error);
            assertEquals(1, dumps.list().length);
            // Resending logs the dump with the same message and deletes its file from files/anrs.
            ANRController.sendSavedAnrs(activity);
            List<ShadowLog.LogItem> logs = reports(2);
            assertEquals(2, logs.size());
            assertEquals(error.getMessage(), logs.get(1).throwable.getMessage());
            assertEquals(0, dumps.list().length);
        } finally {
            // Disabling in finally keeps a running watchdog from leaking into other tests.
            ANRController.disableWatchDog(true);
        }
    }

    @Test
    public void setupHonoursStoredChoiceAndDisableStoresFalse() throws Exception {
        Activity activity = UnityHost.start().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // A stored false beats a config true, and a stored true beats a config false.
            prefs.edit().putBoolean(KEY, false).commit();
            ANRController.setup(activity, new JSONObject().put("anr_detect", true));
            assertNull(ANRController.getWatchDog());
            prefs.edit().putBoolean(KEY, true).commit();
            ANRController.setup(activity, new JSONObject().put("anr_detect", false));
            assertNotNull(ANRController.getWatchDog());
        } finally {
            ANRController.disableWatchDog(true);
        }
        assertNull(ANRController.getWatchDog());
        // Disabling with true also wrote false under KEY.
        assertFalse(prefs.getBoolean(KEY, true));
    }
}
