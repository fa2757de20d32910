/*
 * Drives GoogleServicesUtils with the sign-in account and services availability chosen through the
 * static setters of GamesSignInClient and GoogleApiAvailability. Every call reports one JSON
 * object to a handler that appends it to a list. result() idles the main looper and takes exactly
 * that one entry. Failures carry an integer code under "error". The codes checked are -6 for
 * sign-in failures, -1 when an achievement needs a signed-in player, -12 for a zero step count,
 * and the availability code when services are missing.
 */
package com.zalvera.auth.gpgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.Player;
import com.zalvera.UnityHost;
import com.zalvera.auth.CallbackJsonHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesUtilsTest {
    /**
     * The expected auth code is built from this client id.
     */
    private static final String CLIENT = "42-web.apps.googleusercontent.com";
    /**
     * result() removes each entry, so the list is empty again before the next call.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private final CallbackJsonHandler handler = results::add;
    private Activity activity;

    @Before
    public void start() {
        activity = UnityHost.start().get();
    }

    /**
     * The account and availability are static. Resetting them after each test lets the next test
     * start signed out, with services available.
     */
    @After
    public void reset() {
        GamesSignInClient.setDeviceAccount(null);
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
    }

    /**
     * The client id comes from application meta-data. This replaces the package's whole metaData
     * bundle with one holding only that key.
     */
    private void setClientMeta(String id) {
        Bundle meta = new Bundle();
        meta.putString("com.zalvera.auth.gpgs.CLIENT_ID", id);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
    }

    /**
     * Exactly one result per call is required, so a missing or repeated callback fails here.
     */
    private JSONObject result() {
        UnityHost.idle();
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private JSONObject signIn(boolean silent) {
        GoogleServicesUtils.signIn(handler, silent);
        return result();
    }

    /**
     * With a client id and a device account in place, an interactive sign-in succeeds. Tests that
     * need a signed-in player start from here.
     */
    private JSONObject signedIn() throws Exception {
        setClientMeta(CLIENT);
        GamesSignInClient.setDeviceAccount(new Player("p7", "Ann", Uri.parse("content://banner/p7")));
        return signIn(false);
    }

    /**
     * The result must be a failure before its error code is read.
     */
    private int code(JSONObject result) throws Exception {
        assertFalse(result.getBoolean("success"));
        return result.getJSONObject("error").getInt("code");
    }

    @Test
    public void interactiveSignInGivesPlayerAndAuthCode() throws Exception {
        JSONObject result = signedIn();
        assertTrue(result.getBoolean("success"));
        JSONObject user = result.getJSONObject("user");
        assertEquals("p7", user.getString("id"));
        assertEquals("p7", user.getString("playerId"));
        assertEquals("Ann", user.getString("name"));
        assertEquals("Ann", user.getString("displayName"));
        assertEquals("content://banner/p7", user.getString("photo"));
        // The auth code has the form "authcode:" + client id + ":" + player id.
        assertEquals("authcode:" + CLIENT + ":p7", user.getJSONObject("credentials").getString("authCode"));
        // After the interactive sign-in, a silent sign-in succeeds with the same account.
        assertTrue(signIn(true).getBoolean("success"));
    }

    @Test
    public void signInFailures() throws Exception {
        // With no device account, both silent and interactive sign-in fail with -6.
        assertEquals(-6, code(signIn(true)));
        assertEquals(-6, code(signIn(false)));
        GamesSignInClient.setDeviceAccount(new Player("p7", "Ann", null));
        assertEquals(-6, code(signIn(false)));
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
        // When services are missing, the availability code itself is returned as the error code,
        // for silent and interactive sign-in alike.
        assertEquals(ConnectionResult.SERVICE_MISSING, code(signIn(true)));
        assertEquals(ConnectionResult.SERVICE_MISSING, code(signIn(false)));
    }

    /** Asks on another thread, as Unity does, while the main thread answers the check. */
    private boolean signedInOnUnityThread() throws Exception {
        // isSignedIn runs on a second thread. The loop keeps idling the main looper, because the
        // check may post its work there at any moment.
        FutureTask<Boolean> check = new FutureTask<>(GoogleServicesUtils::isSignedIn);
        new Thread(check).start();
        while (!check.isDone()) {
            UnityHost.idle();
        }
        // If isSignedIn threw, get rethrows it wrapped in ExecutionException.
        return check.get();
    }

    @Test
    public void isSignedIn() throws Exception {
        assertFalse(signedInOnUnityThread());
        signedIn();
        assertTrue(signedInOnUnityThread());
    }

    @Test
    public void achievements() throws Exception {
        GoogleServicesUtils.unlockAchievement("a1", handler);
        // Unlocking before any sign-in fails with -1.
        assertEquals(-1, code(result()));
        signedIn();
        GoogleServicesUtils.unlockAchievement("a1", handler);
        assertTrue(result().getBoolean("success"));
        GoogleServicesUtils.progressAchievement("a2", 0, handler);
        // A step count of 0 fails with -12, and 3 steps succeed.
        assertEquals(-12, code(result()));
        GoogleServicesUtils.progressAchievement("a2", 3, handler);
        assertTrue(result().getBoolean("success"));
    }

    @Test
    public void showAchievementsStartsScreen() throws Exception {
        signedIn();
        GoogleServicesUtils.showAchievements(handler);
        // Success is reported once the screen is started, not when it closes.
        assertTrue(result().getBoolean("success"));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The achievements screen is started for a result, with request code 1111.
        assertEquals(1111, started.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
    }

    @Test
    public void clientIdFromMetaDataOrString() {
        // Without meta-data or a string resource, the client id is null.
        assertNull(GoogleServicesUtils.getClientId(activity));
        Context withString = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        // Only "default_web_client_id" of type string resolves, here to id 7.
                        // Every other name gives 0, the "no resource" value.
                        return name.equals("default_web_client_id") && type.equals("string") ? 7 : 0;
                    }

                    @Override
                    public String getString(int id) {
                        return id == 7 ? "from-string" : null;
                    }
                };
            }
        };
        assertEquals("from-string", GoogleServicesUtils.getClientId(withString));
        setClientMeta(CLIENT);
        // When both sources are present, the meta-data value wins over the string resource.
        assertEquals(CLIENT, GoogleServicesUtils.getClientId(withString));
    }
}
