/*
 * Checks NativeDialog through Robolectric's record of the latest alert dialog. Each button's click
 * and one cancel must reach a single UnityAction in order. An empty label must hide its button,
 * and the cancelable flag must carry over.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.zalvera.UnityHost;
import com.zalvera.nativeservices.core.UnityAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * The no-data overload is recorded as "cancel", and the data overload is recorded as its JSON
     * text.
     */
    private final UnityAction action = new UnityAction() {
        @Override
        public void invoke() {
            calls.add("cancel");
        }

        @Override
        public void invoke(JSONObject data) {
            calls.add(data.toString());
        }
    };

    private AlertDialog show(String negative, boolean cancelable) {
        NativeDialog.ShowDialog("T", "M", "Yes", negative, "Later", cancelable, action);
        // The test runs on the main thread, so runOnUiThread builds the dialog at once, and the
        // latest dialog is the one just shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void buttonsAndCancelReachTheAction() {
        UnityHost.start();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // Idling after each click lets the callback be delivered before the next dialog
            // replaces this one.
            show("No", true).getButton(which).performClick();
            UnityHost.idle();
        }
        AlertDialog dialog = show("", true);
        assertEquals("T", shadowOf(dialog).getTitle());
        assertEquals("M", shadowOf(dialog).getMessage());
        // The negative label is "", so no negative button was set, and its view stays GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // This cancel must add exactly one "cancel" entry, after the three button results.
        dialog.cancel();
        UnityHost.idle();
        String result = "{\"Success\":true,\"Result\":{\"Button\":\"%s\"}}";
        assertEquals(Arrays.asList(String.format(result, "positive"), String.format(result, "negative"),
                String.format(result, "neutral"), "cancel"), calls);
        // This dialog is only checked for its flag; it is never pressed, so it adds no call.
        assertFalse(shadowOf(show("No", false)).isCancelable());
    }
}
