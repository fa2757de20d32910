/*
 * Tests the auth helpers on a started UnityHost. They cover delivery of results to Unity's
 * handler, the result JSON shape, user strings kept outside the named preferences file, and the
 * install and hardware ids.
 */
package com.zalvera.auth;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.provider.Settings;

import com.zalvera.UnityHost;
import com.zalvera.auth.internal.PSAuthException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    @Test
    public void executeOnUnityAndMakeResult() throws Exception {
        UnityHost.start();
        List<String> results = new ArrayList<>();
        // makeResult(true, null) has no error part and serializes to {"success":true}.
        PlatformUtils.executeOnUnity(data -> results.add(String.valueOf(data)), PlatformUtils.makeResult(true, null));
        // Null data is still delivered, and String.valueOf turns it into "null".
        PlatformUtils.executeOnUnity(data -> results.add(String.valueOf(data)), null);
        // A null handler is accepted and simply gets nothing.
        PlatformUtils.executeOnUnity(null, new JSONObject());
        // Nothing arrives before the looper runs, so executeOnUnity only queues the handler calls.
        assertTrue(results.isEmpty());
        UnityHost.idle();
        // Results arrive in call order, and the call with a null handler adds no entry.
        assertEquals(List.of("{\"success\":true}", "null"), results);
        // A failure nests the exception's getCode and getMessage under "error".
        assertEquals("{\"success\":false,\"error\":{\"code\":7,\"message\":\"Denied\"}}",
                PlatformUtils.makeResult(false, new PSAuthException(7, "Denied")).toString());
    }

    @Test
    public void userStrings() {
        Activity a = UnityHost.start().get();
        AuthPreferences.setUserString("install_id", "mine");
        assertEquals("mine", AuthPreferences.getUserString("install_id"));
        // The user string is not stored under this key in the preferences file that getPrefString
        // reads.
        assertNull(AuthPreferences.getPrefString(a, "install_id", null));
        // Each change of a user string notifies BackupManager.
        assertTrue(shadowOf(new BackupManager(a)).isDataChanged());
        // Setting null removes the value.
        AuthPreferences.setUserString("install_id", null);
        assertNull(AuthPreferences.getUserString("install_id"));
        // An empty key is ignored on set and gives null on get.
        AuthPreferences.setUserString("", "x");
        assertNull(AuthPreferences.getUserString(""));
        // After all of these calls the named preferences file is still empty.
        assertEquals(0, a.getSharedPreferences(AuthPreferences.PREFERENCES_NAME, 0).getAll().size());
    }

    @Test
    public void installIdCreatedOnceAndHardwareId() throws Exception {
        Activity a = UnityHost.start().get();
        List<String> ids = new ArrayList<>();
        InstallId.getInstallId(data -> ids.add(data.optString("installId")));
        // Since Android P requestRestore never calls back: the id comes after the 5 s wait.
        for (int i = 0; i < 400 && ids.isEmpty(); i++) {
            // The loop waits at most 400 × 20 ms = 8 s, which covers the 5 s wait.
            Thread.sleep(20);
            UnityHost.idle();
        }
        // The second call needs only one idle and gets the same id, so the first id was stored.
        InstallId.getInstallId(data -> ids.add(data.optString("installId")));
        UnityHost.idle();
        assertEquals(2, ids.size());
        // The expected form is "a-" followed by a lowercase version-4 UUID.
        assertTrue(ids.get(0).matches("a-[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(ids.get(0), ids.get(1));

        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Each character of ANDROID_ID is taken as its ASCII byte and written in hex, grouped as
        // 8-4-4-4-12. For example, "0123" becomes 30313233.
        assertEquals("a-30313233-3435-3637-3839-616263646566", InstallId.getHardwareId());
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // This ANDROID_ID value is rejected, and the result is null.
        assertNull(InstallId.getHardwareId());
    }
}
