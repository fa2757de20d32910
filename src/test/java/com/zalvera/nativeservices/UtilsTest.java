/*
 * Robolectric tests call the static Utils helpers against a Unity host activity and check display,
 * storage, launch, store, mail, strict mode, asset, pointer and JSON results. Results are read as
 * return values, parsed JSON strings, entries recorded by into, or UnityHost.messages. For work
 * posted to the main looper, the messages are checked only after UnityHost.idle has drained it.
 * The last test clears UnityPlayer.currentActivity to show what each helper returns when no
 * activity is available.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Display;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.UnityHost;
import com.zalvera.nativeservices.core.UnityAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Records each callback in call order: "" for the no-argument invoke, and the JSON's string
     * form otherwise, so "{\"Success\":true}" compares as plain text.
     */
    private static UnityAction into(List<String> out) {
        return new UnityAction() {
            public void invoke() {
                out.add("");
            }

            public void invoke(JSONObject data) {
                out.add(String.valueOf(data));
            }
        };
    }

    /**
     * Records every rate passed to setFrameRate and ignores the compatibility argument, so the
     * test can count how often a rate was applied.
     */
    private static Surface surface(List<Float> rates) {
        return new Surface() {
            @Override
            public void setFrameRate(float rate, int compatibility) {
                rates.add(rate);
            }
        };
    }

    @Test
    public void refreshRateReadSetOnValidSurfaceAndRestoredOnResume() {
        ActivityController<UnityPlayerActivity> controller = UnityHost.start();
        Activity a = controller.get();
        // Display 0 gets three modes: two at 320x470 with 60 and 90 Hz, and one at 640x470 with 90
        // Hz.
        ShadowDisplayManager.setSupportedModes(0, new Display.Mode(1, 320, 470, 60f),
                new Display.Mode(2, 320, 470, 90f), new Display.Mode(3, 640, 470, 90f));
        // 90 is listed once in Supported even though two modes share it, and Current is 60.
        assertEquals("{\"Current\":60,\"Supported\":[60,90]}", Utils.getCurrentDisplayRefreshRate(a));

        // Robolectric's SurfaceView holder has no Surface: this one hands out the given one as Android does.
        List<Float> rates = new ArrayList<>();
        // A one-element array lets the anonymous holder below return whichever surface the test
        // swaps in later.
        Surface[] current = {surface(rates)};
        SurfaceView view = new SurfaceView(a) {
            @Override
            public SurfaceHolder getHolder() {
                return new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Surface getSurface() {
                        return current[0];
                    }
                };
            }
        };
        // The helpers find the surface through this id. Without a view carrying it, the rate reads
        // back as null, as checked at the end.
        view.setId(R.id.unitySurfaceView);
        a.setContentView(view);
        try {
            // With a valid surface, 90 is applied once. After release, the call with 120 records
            // nothing, so rates stays [90].
            Utils.setDisplayRefreshRate(a, 90);
            current[0].release();
            Utils.setDisplayRefreshRate(a, 120);
            assertEquals(Arrays.asList(90f), rates);
            // A fresh surface plus pause and resume applies the stored 90 again, not 120, which
            // gives [90, 90].
            current[0] = surface(rates);
            controller.pause().resume();
            assertEquals(Arrays.asList(90f, 90f), rates);
        } finally {
            // The static stored rate is set back to -1 so that later tests' resumes do not apply
            // 90 again.
            ReflectionHelpers.setStaticField(Utils.class, "appliedRefreshRate", -1);
        }

        a.setContentView(new View(a));
        assertNull(Utils.getCurrentDisplayRefreshRate(a));
    }

    @Test
    public void memorySessionAndDiskSpace() throws Exception {
        Activity a = UnityHost.start().get();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 2200430592L;
        mi.availMem = 1950695424L;
        shadowOf((ActivityManager) a.getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // "used" is total minus available: 2200430592 - 1950695424 = 249735168.
        assertEquals("{\"total\":2200430592,\"available\":1950695424,\"used\":249735168}", Utils.getMemoryInfo());

        // Arguments are total, free and available blocks. The files dir gets 100/30/20 and the
        // external dir 100/7/5.
        ShadowStatFs.registerStats(a.getFilesDir(), 100, 30, 20);
        File external = a.getExternalFilesDir(null);
        ShadowStatFs.registerStats(external, 100, 7, 5);
        long block = ShadowStatFs.BLOCK_SIZE;
        // Before external storage reports mounted, free space comes from the files dir. It uses
        // the 30 free blocks, not the 20 available ones.
        assertEquals(30 * block, Utils.getFreeDiskSpace());
        JSONObject session = new JSONObject(Utils.getSessionInfo());
        assertEquals(30 * block, session.getLong("freeSpace"));
        assertEquals(100 * block, session.getLong("totalSpace"));
        assertEquals("robolectric robolectric", session.getString("deviceName"));
        assertEquals(320, session.getJSONObject("displayMetrics").getInt("width"));
        // Once external storage is mounted, the external dir's 7 free blocks are used instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(7 * block, Utils.getFreeDiskSpace());
    }

    @Test
    public void launchIntentPairsAndMetaValue() throws Exception {
        Activity a = UnityHost.start().get();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open"));
        // The extras are an empty key, a key with a null value, and an int.
        intent.putExtra("", "empty key").putExtra("none", (String) null).putExtra("n", 5);
        a.setIntent(intent);
        // The result alternates keys and values: action, launchUri, then extras. The empty key and
        // the null value are left out, and 5 stays an Integer.
        assertArrayEquals(new Object[]{"action", Intent.ACTION_VIEW, "launchUri", "game://open", "n", 5},
                Utils.getLaunchIntent());

        // Before any meta-data exists the lookup gives null. Once set, the int 5 comes back as the
        // string "5", and an absent key still gives null.
        assertNull(Utils.getMetaValue("k"));
        Bundle meta = new Bundle();
        meta.putInt("k", 5);
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData = meta;
        assertEquals("5", Utils.getMetaValue("k"));
        assertNull(Utils.getMetaValue("other"));
    }

    @Test
    public void logEReviewAndUpdateReachUnity() {
        UnityHost.start();
        // Formatted in MessageFormat style: {0} and {1} are replaced and '' turns into one quote,
        // so Unity receives "OnError:Value 5 of 'x'".
        Utils.logE("Value {0} of ''{1}''", 5, "x");
        List<String> results = new ArrayList<>();
        Utils.requestReview(into(results));
        // Each idle lets the callback run before the next request, which keeps the three results
        // in order: review true, update false, update true.
        UnityHost.idle();
        Utils.requestUpdate(into(results));
        UnityHost.idle();
        AppUpdateManager.setUpdateAvailable(true);
        try {
            Utils.requestUpdate(into(results));
            UnityHost.idle();
        } finally {
            // Reset in finally so that other tests never see an update as available.
            AppUpdateManager.setUpdateAvailable(false);
        }
        assertTrue(UnityHost.messages.contains("OnError:Value 5 of 'x'"));
        assertEquals(Arrays.asList("{\"Success\":true}", "{\"Success\":false}", "{\"Success\":true}"), results);
    }

    @Test
    public void eMailChooserAndToast() {
        Activity a = UnityHost.start().get();
        Utils.sendEMail("a@b.c", "Subj", "Body");
        Utils.showToast("Hi");
        // Both the chooser launch and the toast run only when the looper is drained.
        UnityHost.idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.c", mail.getDataString());
        assertEquals("Subj", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void strictModeStoredAndAppliedOnlyWhenDebuggable() {
        Activity a = UnityHost.start().get();
        StrictMode.ThreadPolicy thread = StrictMode.getThreadPolicy();
        StrictMode.VmPolicy vm = StrictMode.getVmPolicy();
        try {
            // 0x11 is stored and read back even though the app is not debuggable, and the thread
            // policy stays untouched.
            Utils.setStrictMode(0x11);
            assertEquals(0x11, Utils.getStrictMode(a));
            assertEquals(thread.toString(), StrictMode.getThreadPolicy().toString());
            // Marking the app debuggable lets the stored value take effect.
            a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            // 0x10 alters only the VM policy, while 1 alters the thread policy.
            Utils.setStrictMode(0x10);
            assertEquals(thread.toString(), StrictMode.getThreadPolicy().toString());
            assertNotEquals(vm.toString(), StrictMode.getVmPolicy().toString());
            Utils.setStrictMode(1);
            assertNotEquals(thread.toString(), StrictMode.getThreadPolicy().toString());
        } finally {
            // The policies are restored so later tests run under the original StrictMode.
            StrictMode.setThreadPolicy(thread);
            StrictMode.setVmPolicy(vm);
        }
    }

    @Test
    public void settingsAssets() throws Exception {
        Activity a = UnityHost.start().get();
        // The packaged settings asset exists and has anr_detect false. A missing path and a
        // .properties file that is not JSON both give null.
        assertFalse(Utils.getSettingsObject(a).getBoolean("anr_detect"));
        assertNull(Utils.getJsonObject(a, "missing"));
        assertNull(Utils.getJsonObject(a, "native_configs/nativeservices.properties"));
        // The system asset manager lacks the app's assets, so the settings object comes back empty
        // rather than null.
        ContextWrapper noAssets = new ContextWrapper(a) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertEquals(0, Utils.getSettingsObject(noAssets).length());
        Utils.getUnitySharedPreferences(a).edit().putString("k", "v").commit();
        // Unity's preferences live in the file named package name + ".v2.playerprefs".
        assertEquals("v", a.getSharedPreferences(a.getPackageName() + ".v2.playerprefs", 0).getString("k", null));
    }

    @Test
    public void pointerCaptureAndIcon() {
        Activity a = UnityHost.start().get();
        View content = a.findViewById(android.R.id.content);
        // Both calls return true while an activity is current. The icon reaches the content view
        // only after idle.
        assertTrue(Utils.setPointerCapture(true));
        assertTrue(Utils.setPointerIcon(PointerIcon.TYPE_HAND));
        UnityHost.idle();
        assertEquals(PointerIcon.TYPE_HAND, content.getPointerIcon().getType());
        // -1 is not a system icon type, and it results in a custom icon.
        Utils.setPointerIcon(-1);
        UnityHost.idle();
        assertEquals(PointerIcon.TYPE_CUSTOM, content.getPointerIcon().getType());
    }

    @Test
    public void jsonToBundle() {
        // Eight keys go in, with values that are strings, booleans, ints, longs, doubles, objects,
        // arrays and null.
        Bundle b = Utils.jsonToBundle("{\"s\":\"x\",\"t\":true,\"i\":1,\"l\":5000000000,\"d\":2.5,\"o\":{\"a\":1},\"r\":[1],\"z\":null}");
        assertEquals("x", b.getString("s"));
        assertTrue(b.getBoolean("t"));
        assertEquals(1, b.get("i"));
        assertEquals(5000000000L, b.get("l"));
        assertEquals(2.5, b.get("d"));
        // Only the five scalar values survive, each keeping its type (Integer, Long, Double); the
        // object, array and null are dropped.
        assertEquals(5, b.size());
        // NaN and malformed JSON both give an empty Bundle, while an empty string gives null.
        assertTrue(Utils.jsonToBundle("{\"n\":NaN}").isEmpty());
        assertTrue(Utils.jsonToBundle("{bad").isEmpty());
        assertNull(Utils.jsonToBundle(""));
    }

    @Test
    public void withoutUnityActivity() {
        UnityHost.start();
        // With no current activity, both callbacks report "Activity not found" without an idle,
        // and the getters return null, 0 or false.
        UnityPlayer.currentActivity = null;
        List<String> results = new ArrayList<>();
        Utils.requestReview(into(results));
        Utils.requestUpdate(into(results));
        assertEquals(Arrays.asList("{\"Error\":\"Activity not found\"}", "{\"Error\":\"Activity not found\"}"), results);
        assertNull(Utils.getMemoryInfo());
        assertNull(Utils.getSessionInfo());
        assertNull(Utils.getLaunchIntent());
        assertNull(Utils.getMetaValue("k"));
        assertEquals(0, Utils.getFreeDiskSpace());
        assertFalse(Utils.setPointerCapture(true));
        assertFalse(Utils.setPointerIcon(0));
    }
}
