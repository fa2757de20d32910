/*
 * Checks one full game start through UnityHost. The start-up settings must reach the Unity
 * activity's intent and create the notification channel. A message sent from Java must also reach
 * the listener that was registered as Unity's.
 */
package com.zalvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.core.CoreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartAppliesSettingsAndBridgesMessages() {
        UnityPlayerActivity activity = UnityHost.start().get();

        // The "unity" extra carries the command-line arguments handed to Unity's activity.
        assertEquals("-force-vulkan", activity.getIntent().getStringExtra("unity"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("main"));

        CoreUtils.sendUnityMessage("Hello", "world");
        // The test idles the main looper before checking, because that is the thread UnityHost
        // registered the listener on.
        UnityHost.idle();
        assertTrue(UnityHost.messages.contains("Hello:world"));
    }
}
