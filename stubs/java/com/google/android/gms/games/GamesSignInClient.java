// Stand-in for Play Games sign-in, kept in memory for the process: the device's player account is
// the one its caller (a test, the example) sets with setDeviceAccount (none by default); signIn()
// authenticates only when that account exists; the server auth code is made from the client id.
// isAuthenticated() answers later, on the main thread, as the real check does.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    private static Player account;
    private static boolean authenticated;

    /** Puts an account on the device (null: none) and ends any session. */
    public static void setDeviceAccount(Player player) {
        account = player;
        authenticated = false;
    }

    static Player signedInPlayer() {
        return authenticated ? account : null;
    }

    static ApiException signInRequired() {
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Player not signed in"));
    }

    public Task<AuthenticationResult> isAuthenticated() {
        TaskCompletionSource<AuthenticationResult> check = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> check.setResult(new AuthenticationResult(authenticated)));
        return check.getTask();
    }

    public Task<AuthenticationResult> signIn() {
        authenticated = account != null;
        return Tasks.forResult(new AuthenticationResult(authenticated));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!authenticated) {
            return Tasks.forException(signInRequired());
        }
        if (serverClientId == null || serverClientId.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "No server client id")));
        }
        return Tasks.forResult("authcode:" + serverClientId + ":" + account.getPlayerId());
    }
}
