/*
 * Robolectric tests cover the lifecycle listener. On resume it clears notifications, and it resets
 * the launch intent only if the app was paused longer than a threshold that falls between 59 and
 * 61 seconds. The other test expects a low-memory callback to send OnMemoryWarning, and expects
 * waitForActiveApplication to block until the activity resumes.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.UnityHost;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleListenerTest {
    @Test
    public void resumeResetsIntentAfterLongPauseAndCancelsNotifications() throws Exception {
        ActivityController<UnityPlayerActivity> unity = UnityHost.start();
        UnityPlayerActivity activity = unity.get();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The reset intent needs a launcher entry, and this MAIN/LAUNCHER filter makes the host
        // activity that entry.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), launcher);
        Intent started = activity.getIntent();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        unity.pause();
        // The notification is posted while paused, and the resume must cancel it.
        manager.notify(1, new Notification.Builder(activity, "main").setSmallIcon(android.R.drawable.star_on).build());
        // After 59 seconds the original intent object is kept. After 61 it is replaced by one
        // aimed at the activity's component without the "unity" extra.
        pausedFor(59);
        unity.resume();
        assertSame(started, activity.getIntent());
        assertEquals(0, shadowOf(manager).size());
        unity.pause();
        pausedFor(61);
        unity.resume();
        assertNull(activity.getIntent().getStringExtra("unity"));
        assertEquals(activity.getComponentName(), activity.getIntent().getComponent());
    }

    private static void pausedFor(int seconds) {
        // Backdates the stored pause time so the test does not have to sleep.
        ReflectionHelpers.setStaticField(ActivityLifecycleListener.class, "mApplicationPauseTime", System.currentTimeMillis() - seconds * 1000L);
    }

    @Test
    public void lowMemoryWarnsAndWaitEndsOnResume() throws Exception {
        ActivityController<UnityPlayerActivity> unity = UnityHost.start();
        UnityHost.messages.clear();
        unity.get().onLowMemory();
        UnityHost.idle();
        assertTrue(UnityHost.messages.contains("OnMemoryWarning:"));
        unity.pause();
        CountDownLatch done = new CountDownLatch(1);
        // The wait blocks while the app is paused, so it runs on its own thread. Making it a
        // daemon stops a stuck waiter from keeping the JVM alive.
        Thread waiter = new Thread(() -> {
            ActivityLifecycleListener.waitForActiveApplication();
            done.countDown();
        });
        waiter.setDaemon(true);
        waiter.start();
        // No signal within 200 ms shows that the waiter is still blocked before resume.
        assertFalse(done.await(200, TimeUnit.MILLISECONDS));
        unity.resume();
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
