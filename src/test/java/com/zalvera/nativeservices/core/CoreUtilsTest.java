/*
 * Robolectric tests cover CoreUtils and start-up. The start-up test expects share.clip files to be
 * removed, a "main" notification channel to be created and a "unity" extra on the launch intent.
 * Another test expects messages and UnityActions to be held while Unity is paused and delivered in
 * order on resume. The last decides whether an activity counts as Unity's, either by
 * UnityPlayer.currentActivity or by a manifest meta-data flag.
 */
package com.zalvera.nativeservices.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.UnityHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {
    @Test
    public void providerRunsInitClassAndClearsSharedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the file named like a shared clip is expected to vanish once the host starts, and
        // "keep" survives.
        app.openFileOutput("share.clip.1f", 0).close();
        app.openFileOutput("keep", 0).close();
        UnityPlayerActivity activity = UnityHost.start().get();
        List<String> files = Arrays.asList(app.fileList());
        assertTrue(files.contains("keep") && !files.contains("share.clip.1f"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("main"));
        assertNotNull(activity.getIntent().getStringExtra("unity"));
    }

    @Test
    public void pausedUnityQueuesMessagesAndActions() throws Exception {
        ActivityController<UnityPlayerActivity> unity = UnityHost.start();
        UnityHost.messages.clear();
        List<Object> acted = new ArrayList<>();
        UnityAction action = new UnityAction() {
            public void invoke() {
                acted.add("none");
            }

            public void invoke(JSONObject data) {
                acted.add(data);
            }
        };
        // "A" is sent while active, but delivery waits for the looper. The pause comes first, so A
        // is held along with B and C.
        CoreUtils.sendUnityMessage("A", "1");
        unity.pause();
        UnityHost.idle();
        CoreUtils.sendUnityMessage("B", "2");
        CoreUtils.sendUnityMessage("C", "3");
        JSONObject data = new JSONObject("{\"k\":1}");
        CoreUtils.performUnityAction(action, data);
        // Both action forms are queued too. After resume they run in call order: the JSON one
        // first, then the no-argument one recorded as "none".
        CoreUtils.performUnityAction(action);
        UnityHost.idle();
        assertFalse(CoreUtils.isUnityActive());
        assertTrue(UnityHost.messages.isEmpty() && acted.isEmpty());
        unity.resume();
        UnityHost.idle();
        assertEquals(Arrays.asList("A:1", "B:2", "C:3"), UnityHost.messages);
        assertEquals(Arrays.asList(data, "none"), acted);
    }

    @Test
    public void unityActivityByIdentityOrManifestFlag() {
        // The activity is only built, never created, so the checks depend on identity and manifest
        // data alone.
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).get();
        Activity other = Robolectric.buildActivity(Activity.class).get();
        // The test expects a match whenever an activity is the current one, and a Unity activity
        // class that is not current to be rejected.
        UnityPlayer.currentActivity = other;
        assertTrue(CoreUtils.isUnityActivity(other));
        assertFalse(CoreUtils.isUnityActivity(unity));
        ActivityInfo info = new ActivityInfo();
        info.packageName = unity.getPackageName();
        info.name = UnityPlayerActivity.class.getName();
        info.metaData = new Bundle();
        // With currentActivity cleared, the unityplayer.UnityActivity meta-data flag makes the
        // class count, while a plain Activity does not.
        info.metaData.putBoolean("unityplayer.UnityActivity", true);
        shadowOf(unity.getPackageManager()).addOrUpdateActivity(info);
        UnityPlayer.currentActivity = null;
        assertTrue(CoreUtils.isUnityActivity(unity));
        assertFalse(CoreUtils.isUnityActivity(other));
    }
}
