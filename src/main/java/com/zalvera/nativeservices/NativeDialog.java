/*
 * Lets a caller on any thread show a dialog by posting the build to the UI thread of the current
 * Unity activity. Each outcome is then reported to the one UnityAction through
 * CoreUtils.performUnityAction. A button press calls the data overload, and a cancel calls the
 * overload with no data. Each button gets its own listener, so the result names the button without
 * looking at the which index.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A system alert dialog over Unity's activity. A button with an empty text is left out; the
 * pressed button reaches the callback as {"Success": true, "Result": {"Button": "positive"}}, and
 * a cancel as a call without data.
 */
public final class NativeDialog {
    private static final String TAG = "NativeDialog";

    private NativeDialog() {
        throw new UnsupportedOperationException("Only static usage");
    }

    public static void ShowDialog(final String title, final String message, final String positive, final String negative,
                                  final String neutral, final boolean cancelable, final UnityAction callback) {
        // UnityPlayer.currentActivity is read once, on the caller's thread, when ShowDialog is
        // called. It must already be set at that point, because the runnable uses this captured
        // value rather than re-reading the field.
        final Activity activity = UnityPlayer.currentActivity;
        // The dialog must be built and shown on the UI thread. runOnUiThread runs the runnable at
        // once if the caller is already on that thread, and posts it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable);
                // TextUtils.isEmpty is true for both null and "". Passing either one for a label
                // leaves that button out of the dialog.
                if (!TextUtils.isEmpty(positive)) {
                    builder.setPositiveButton(positive, buttonListener("positive", callback));
                }
                if (!TextUtils.isEmpty(negative)) {
                    builder.setNegativeButton(negative, buttonListener("negative", callback));
                }
                if (!TextUtils.isEmpty(neutral)) {
                    builder.setNeutralButton(neutral, buttonListener("neutral", callback));
                }
                // This listener fires only when the dialog is cancelled, not when a button
                // dismisses it. A press therefore reports once, through the button listener. When
                // cancelable is false, back and outside taps cannot trigger it.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CoreUtils.performUnityAction(callback);
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Each listener keeps its own button name ("positive", "negative" or "neutral"). The result is
     * wrapped by CallbackData.createResult before the callback gets it.
     */
    private static DialogInterface.OnClickListener buttonListener(final String button, final UnityAction callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    CoreUtils.performUnityAction(callback, CallbackData.createResult(new JSONObject().put("Button", button)));
                } catch (JSONException e) {
                    // If building the JSON fails, the failure is only logged and the callback is
                    // never invoked. Unity then gets no answer for that press.
                    Log.e(TAG, "Failed to serialize dialog result", e);
                }
            }
        };
    }
}
