/*
 * Watches the Unity main thread for application-not-responding stalls, then either saves the stall
 * to disk and ends the process or forwards it to Crashlytics, which is located by reflection.
 * setup reads a stored flag, falling back to the settings value, and starts the watchdog.
 * enableWatchDog and disableWatchDog change the static kill flag and the stored preference that
 * setup reads. Stalls saved before a kill are loaded and reported by sendSavedAnrs on a background
 * thread, using the same lazily built reporter. causeAnr deliberately blocks the UI thread so this
 * path can be exercised.
 */
package com.zalvera.nativeservices.anr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.zalvera.nativeservices.NativeDialog;
import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.core.UnityAction;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ANRController {

    private static final String TAG = "ANRController";

    private static ANRWatchDog anrWatchDog;
    /**
     * Read by the listener at the moment of a stall, so changing it while the watchdog runs
     * switches between kill and report without recreating the thread.
     */
    private static boolean killOnAnr;

    /**
     * Built on the first report that finds Crashlytics; while it stays null, every report repeats
     * the reflection lookup.
     */
    private static IAnrReporter anrReporter;

    private ANRController() {
        throw new UnsupportedOperationException("Only static usage");
    }

    /**
     * Both causeAnr runnables lock this object, so the delayed one cannot reach its throw while
     * the UI runnable holds the lock.
     */
    static final Object mutex = new Object();

    /**
     * The dialog is shown before the UI thread is blocked so a tap can be tried on the frozen
     * screen; the returned 60000 equals one sleep step in milliseconds.
     */
    public static long causeAnr() {
        NativeDialog.ShowDialog(
                "Test Anr",
                "We was slept UI Thread to cause ANR. Try to click on screen before ANR is happened",
                "OK",
                null,
                null,
                false,
                new UnityAction() {
                    @Override
                    public void invoke() {
                    }

                    @Override
                    public void invoke(JSONObject data) {
                    }
                }
        );

        // Blocks the UI thread forever while holding the mutex
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mutex) {
                    // The loop never ends, and an interrupt is only printed before sleeping
                    // resumes, so the UI thread stays blocked and keeps the lock.
                    while (true) {
                        try {
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // The no-argument Handler binds to the calling thread's Looper, so causeAnr must be called
        // from a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mutex) {
                    throw new IllegalStateException();
                }
            }
        }, 1000);
        return 60 * 1000;
    }


    public static void disableWatchDog(boolean persist) {
        // Clears the kill flag in memory and, with persist, in preferences, so a later setup reads
        // false from storage instead of the settings default.
        killOnAnr = false;
        if (persist) {
            saveInterruptAnr(false);
        }
        if (anrWatchDog != null) {
            anrWatchDog.interrupt();
            anrWatchDog = null;
        }
    }

    /**
     * The flag is stored every time, but an already running watchdog is kept and only the kill
     * flag changes, so repeated calls never start a second thread.
     */
    public static void enableWatchDog(boolean shouldKillProcess) {
        killOnAnr = shouldKillProcess;
        saveInterruptAnr(shouldKillProcess);
        if (anrWatchDog != null) {
            return;
        }
        anrWatchDog = new ANRWatchDog().setReportThreadNamePrefix("UnityMain")
                .setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                Log.e(TAG, "App not respond", error);
                // The error is written to disk before the kill because nothing runs afterwards;
                // sendSavedAnrs reads it back on a later start.
                if (killOnAnr) {
                    ANRDumper.saveAnr(UnityPlayer.currentActivity, error);
                    Log.w(TAG, "Killing process");
                    Process.killProcess(Process.myPid());
                    Log.w(TAG, "Exiting application");
                    System.exit(0);
                } else {
                    ANRController.reportAnr(error);
                }
            }
        });
        anrWatchDog.start();
    }

    /**
     * Uses the same key that saveInterruptAnr writes; defaultValue applies only while that key has
     * never been stored.
     */
    private static boolean getInterruptAnr(Context context, boolean defaultValue) {
        SharedPreferences preferences = Utils.getDefaultSharedPreferences(context);
        return preferences.getBoolean("com.zalvera.nativeservices.anr_detect", defaultValue);
    }

    public static ANRWatchDog getWatchDog() {
        return anrWatchDog;
    }

    /**
     * Returns false only when no reporter exists yet and Crashlytics or its getInstance and
     * recordException methods cannot be resolved; sendSavedAnrs stops on that result.
     */
    private static boolean reportAnr(ANRError error) {
        if (anrReporter == null) {
            Method logMethod = null;
            Object instance = null;
            try {
                Class<?> cls = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
                instance = cls.getMethod("getInstance").invoke(null);
                logMethod = cls.getMethod("recordException", Throwable.class);
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "Crashlytics package not found");
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Crashlytics.recordException method not found");
            } catch (Exception exc) {
                Log.d(TAG, "Crashlytics instance not found");
            }

            // Copied into final locals so the anonymous reporter can capture them.
            final Method crashlyticsLog = logMethod;
            final Object crashlyticsInstance = instance;
            if (crashlyticsLog != null && crashlyticsInstance != null) {
                anrReporter = new IAnrReporter() {
                    @Override
                    public void report(Error error) {
                        // Every failure of the reflective call is logged and swallowed, so
                        // reportAnr still returns true once a reporter exists.
                        try {
                            crashlyticsLog.invoke(crashlyticsInstance, error);
                        } catch (IllegalAccessException e) {
                            Log.w(TAG, "Crashlytics.recordException not acceptable", e);
                        } catch (InvocationTargetException e) {
                            Log.w(TAG, "Crashlytics.recordException not available", e);
                        } catch (Throwable exc) {
                            Log.w(TAG, "Crashlytics.recordException some error", exc);
                        }
                    }
                };
            } else {
                return false;
            }
        }
        anrReporter.report(error);
        return true;
    }

    /**
     * Does nothing without a current activity, so the in-memory flag can change while the stored
     * value stays as it was.
     */
    private static void saveInterruptAnr(boolean shouldKillProcess) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }
        SharedPreferences preferences = Utils.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("com.zalvera.nativeservices.anr_detect", shouldKillProcess);
        editor.apply();
    }


    public static void sendSavedAnrs(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // loadAnrs deletes each dump file as it reads it, before any of the errors is
                // reported here.
                ArrayList<ANRError> savedAnrs = ANRDumper.loadAnrs(context);
                if (savedAnrs != null && savedAnrs.size() > 0) {
                    for (ANRError anr : savedAnrs) {
                        if (!reportAnr(anr)) {
                            return;
                        }
                    }
                }
            }
        });
    }

    public static void setup(Context context, JSONObject settings) {
        // The stored value wins over settings: with anr_detect true but false stored by
        // disableWatchDog(true), no watchdog starts; a missing anr_detect key counts as false.
        if (getInterruptAnr(context, settings.optBoolean("anr_detect"))) {
            enableWatchDog(true);
        }
    }

    private interface IAnrReporter {
        void report(Error error);
    }

}
