/*
 * Drives the device vibrator for a one-shot buzz, a pattern, or a cancel, fetching the Vibrator
 * from UnityPlayer's current activity through getVibrator on every call. On API 26 and above it
 * uses VibrationEffect; older releases fall back to the legacy calls, which take no amplitude. If
 * no vibrator is returned, the calls log an error and do nothing.
 */
package com.zalvera.nativeservices.vibrations;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class Vibrations {
    private static final String TAG = "NativeServices.Vibrate";

    /**
     * amplitude applies only on API 26 and above; -1 is VibrationEffect.DEFAULT_AMPLITUDE.
     */
    public static void vibrate(long milliseconds, int amplitude) {
        Vibrator vibrator = getVibrator();
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, amplitude);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(milliseconds);
            }
        } else {
            Log.e(TAG, "Vibrator not available");
        }
    }

    /**
     * repeat is the pattern index to loop from, or -1 for none; a one-entry pattern becomes a
     * one-shot with amplitudes[0] or -1, and repeat is then ignored.
     */
    public static void vibrate(long[] pattern, int[] amplitudes, int repeat) {
        if ((pattern == null) || (pattern.length == 0)) {
            return;
        }
        if (pattern.length == 1) {
            vibrate(pattern[0], (amplitudes != null) && (amplitudes.length > 0) ? amplitudes[0] : -1);
        } else {
            Vibrator vibrator = getVibrator();
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // When amplitudes is given, each entry matches the pattern duration at the
                    // same index; without it the platform's default waveform strengths are used.
                    VibrationEffect effect = (amplitudes == null) || (amplitudes.length == 0)?
                            VibrationEffect.createWaveform(pattern, repeat)
                            : VibrationEffect.createWaveform(pattern, amplitudes, repeat);
                    vibrator.vibrate(effect);
                } else {
                    vibrator.vibrate(pattern, repeat);
                }
            } else {
                Log.e(TAG, "Vibrator not available");
            }
        }
    }

    public static void cancel() {
        Vibrator vibrator = getVibrator();
        if (vibrator != null) {
            vibrator.cancel();
        } else {
            Log.e(TAG, "Vibrator not available");
        }
    }

    /**
     * Returns null if the activity is null (logged here) or if VIBRATE is not granted (not logged
     * here), so callers log "Vibrator not available" in both cases.
     */
    private static Vibrator getVibrator() {
        final Context activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "Unity activity is null");
            return null;
        }
        if (activity.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
            return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return null;
    }
}
