/*
 * Checks that Vibrations does nothing until VIBRATE is granted. After that it drives the shadow
 * vibrator for one-shots, for patterns with a repeat index and for patterns with amplitudes, and
 * cancel stops it.
 */
package com.zalvera.nativeservices.vibrations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Vibrator;

import com.zalvera.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibrationsTest {
    @Test
    public void oneShotPatternAndCancelOnlyWithPermission() {
        Activity a = UnityHost.start().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) a.getSystemService(Activity.VIBRATOR_SERVICE));
        Vibrations.vibrate(100, 50);
        assertFalse(vibrator.isVibrating());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        Vibrations.vibrate(100, 50);
        assertTrue(vibrator.isVibrating());
        assertEquals(100, vibrator.getMilliseconds());
        // A one-entry timing array is expected to play as a 300 ms one-shot. Longer arrays pass
        // through as patterns with the given repeat index, where -1 means no repeat.
        Vibrations.vibrate(new long[]{300}, new int[]{20}, -1);
        assertEquals(300, vibrator.getMilliseconds());
        Vibrations.vibrate(new long[]{0, 100, 50, 200}, null, 1);
        assertArrayEquals(new long[]{0, 100, 50, 200}, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());
        Vibrations.vibrate(new long[]{10, 20}, new int[]{0, 255}, -1);
        assertArrayEquals(new long[]{10, 20}, vibrator.getPattern());
        Vibrations.cancel();
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }
}
