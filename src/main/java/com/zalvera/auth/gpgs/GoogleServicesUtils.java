/*
 * Wraps Google Play Games sign-in and achievements, and reports the outcome of each asynchronous
 * call as JSON through PlatformUtils.executeOnUnity. Sign-in chains Play services Tasks: an
 * availability check, authentication, loading the current Player, then a server auth code
 * requested with the client id from the manifest or resources. Each stage forwards an earlier
 * failure unchanged, so the first error skips the rest and reaches handleError, while success
 * serializes the player and code. Achievement calls answer with PlatformUtils.makeResult, and
 * failures are wrapped in PSAuthException.
 */
package com.zalvera.auth.gpgs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.zalvera.auth.CallbackJsonHandler;
import com.zalvera.auth.PlatformUtils;
import com.zalvera.auth.internal.PSAuthException;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleServicesUtils {
    /**
     * Request code passed to startActivityForResult when opening the achievements screen.
     */
    private static final int SHOW_ACHIEVEMENT_RESULT_CODE = 1111;

    /**
     * Manifest meta-data key that getClientId checks first.
     */
    private static final String CLIENT_ID_METADATA_KEY = "com.zalvera.auth.gpgs.CLIENT_ID";

    private static final String TAG = "GoogleServicesUtils";

    /**
     * Checks Google Play services availability.
     *
     * @param silent it true, check availability but don't try to update
     * @return task with check result
     */
    private static @NonNull Task<Void> checkServiceAvailability(boolean silent) {
        GoogleApiAvailability googleServicesAvailability = GoogleApiAvailability.getInstance();
        // Silent mode only checks. Any status other than SUCCESS becomes a failed task with that
        // status code and its error string.
        if (silent) {
            int checkResult = googleServicesAvailability.isGooglePlayServicesAvailable(PlatformUtils.getUnityContext());
            if (checkResult != ConnectionResult.SUCCESS) {
                return Tasks.forException(new PSAuthException(checkResult, googleServicesAvailability.getErrorString(checkResult)));
            } else {
                return Tasks.forResult(null);
            }
        } else {
            // Non-silent mode lets Play services try to resolve the problem through the activity.
            // The continuation turns an ApiException into a PSAuthException with the same status
            // code, and it rethrows other exceptions so the task fails with them.
            return GoogleApiAvailability.getInstance()
                    .makeGooglePlayServicesAvailable(PlatformUtils.getUnityActivity())
                    .continueWith(task -> {
                        Exception ex = task.getException();
                        if (ex != null) {
                            if (ex instanceof ApiException) {
                                int errorCode = ((ApiException) ex).getStatusCode();
                                String status = googleServicesAvailability.getErrorString(errorCode);
                                throw new PSAuthException(errorCode, status);
                            } else {
                                throw ex;
                            }
                        }

                        return null;
                    });
        }
    }

    /**
     * Tries the manifest meta-data first, then the string resource named default_web_client_id,
     * and returns null if neither exists. A failed meta-data lookup is only logged, so the
     * resource fallback still runs.
     */
    public static String getClientId(Context context) {
        String clientId = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                clientId = appInfo.metaData.getString(CLIENT_ID_METADATA_KEY);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to get clientId metadata from manifest");
        }

        if (clientId == null) {
            final int resId = context.getResources().getIdentifier("default_web_client_id", "string", context.getPackageName());
            // getIdentifier returns 0 when no such resource exists, which leaves clientId null.
            if (resId != 0) {
                clientId = context.getString(resId);
            }
        }
        return clientId;
    }

    /**
     * Builds success false with an error code and message. The code is the PSAuthException code,
     * else -1, and if building the JSON fails the handler receives null.
     */
    private static void handleError(Exception e, final CallbackJsonHandler callbackHandler) {
        int errorCode = -1;
        if (e instanceof PSAuthException) {
            errorCode = ((PSAuthException) e).getCode();
        }
        Log.w(TAG, "signInResult:failed code=" + errorCode);
        JSONObject data = null;
        try {
            data = new JSONObject().put("success", false).put("error",
                    new JSONObject().put("code", errorCode).put("message", e.getMessage()));
        } catch (JSONException ex) {
            Log.e(TAG, "Json serialization error", ex);
        }
        PlatformUtils.executeOnUnity(callbackHandler, data);
    }

    public static boolean isSignedIn() {
        Activity activity = PlatformUtils.getUnityActivity();
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        Task<AuthenticationResult> checkSignIn = gamesSignInClient.isAuthenticated();
        // Waits for the check, so it must not be called on the main thread (Unity calls from its
        // own). A failed or interrupted check counts as not signed in.
        try {
            Tasks.await(checkSignIn);
        } catch (ExecutionException | InterruptedException e) {
            Log.w(TAG, "Failed to check sign-in", e);
        }
        // Short-circuiting keeps getResult from being called on an incomplete or failed task,
        // where it would throw.
        return checkSignIn.isComplete() && checkSignIn.isSuccessful() && checkSignIn.getResult().isAuthenticated();
    }

    public static void progressAchievement(String achievementId, int steps, final CallbackJsonHandler callbackHandler) {
        final Activity activity = PlatformUtils.getUnityActivity();
        // Non-positive steps are rejected with code -12 before any Play Games call.
        if (steps <= 0) {
            PlatformUtils.executeOnUnity(callbackHandler, PlatformUtils.makeResult(false,
                    new PSAuthException(-12, "Steps number not positive")));
        } else {
            AchievementsClient achievementsClient = PlayGames.getAchievementsClient(activity);
            // The task's Boolean result is ignored, and any success is reported as success true.
            achievementsClient.setStepsImmediate(achievementId, steps).addOnSuccessListener(
                            existed -> PlatformUtils.executeOnUnity(callbackHandler, PlatformUtils.makeResult(true, null))
                    )
                    .addOnFailureListener(
                            e -> PlatformUtils.executeOnUnity(
                                    callbackHandler,
                                    PlatformUtils.makeResult(false, new PSAuthException(e))
                            )
                    );
        }
    }

    /**
     * Adapts requestServerSideAccess to a Task that yields the auth code. On failure it gives code
     * -6 with the original message, or User not authenticated when there is no exception.
     */
    private static @NonNull Task<String> requestAuthCode() {
        TaskCompletionSource<String> authCodeTaskSource = new TaskCompletionSource<>();
        final Activity activity = PlatformUtils.getUnityActivity();
        final String clientId = GoogleServicesUtils.getClientId(PlatformUtils.getUnityContext());
        PlayGames.getGamesSignInClient(activity).requestServerSideAccess(clientId, true)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        authCodeTaskSource.setResult(task.getResult());
                    } else {
                        Exception ex = task.getException();
                        String exceptionMessage = ex != null ? ex.getMessage() : "User not authenticated";
                        authCodeTaskSource.setException(new PSAuthException(-6, exceptionMessage));
                    }
                });
        return authCodeTaskSource.getTask();
    }

    /**
     * id/playerId and name/displayName hold the same values under both key names, and the auth
     * code sits under credentials. A null player gives success false with code -1, and a JSON
     * error gives an empty object.
     */
    private static JSONObject serializeGoogleAccount(Player player, String authCode) {
        try {
            if (player == null) {
                return new JSONObject().put("success", false).put("error",
                        new JSONObject().put("code", -1).put("message", "Empty account received"));
            } else {
                return new JSONObject().put("success", true).put("user",
                        new JSONObject()
                                .put("id", player.getPlayerId())
                                .put("name", player.getDisplayName())
                                .put("playerId", player.getPlayerId())
                                .put("displayName", player.getDisplayName())
                                .put("photo", player.getBannerImageLandscapeUri())
                                .put("credentials", new JSONObject().put("authCode", authCode)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json serialization error", e);
        }

        return new JSONObject();
    }

    /**
     * Success is reported once the achievements screen is launched, not when it closes. A launch
     * exception or a failed intent request reports success false.
     */
    public static void showAchievements(final CallbackJsonHandler callbackHandler) {
        AchievementsClient achievementsClient = PlayGames.getAchievementsClient(PlatformUtils.getUnityActivity());
        achievementsClient.getAchievementsIntent()
                .addOnSuccessListener(intent -> {
                    try {
                        PlatformUtils.getUnityActivity().startActivityForResult(intent, SHOW_ACHIEVEMENT_RESULT_CODE);
                        PlatformUtils.executeOnUnity(callbackHandler, PlatformUtils.makeResult(true, null));
                    } catch (Exception e) {
                        PlatformUtils.executeOnUnity(callbackHandler, PlatformUtils.makeResult(false, new PSAuthException(e)));
                    }
                })
                .addOnFailureListener(e -> PlatformUtils.executeOnUnity(callbackHandler, PlatformUtils.makeResult(false, new PSAuthException(e))));
    }

    /**
     * Interactive sign-in, the same as signIn(handler, false).
     */
    public static void signIn(CallbackJsonHandler callbackHandler) {
        signIn(callbackHandler, false);
    }

    public static void signIn(final CallbackJsonHandler callbackHandler, final boolean silent) {
        // The chain starts on the activity's UI thread, and Task continuations added without an
        // executor also run on the main thread.
        PlatformUtils.getUnityActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stage 1 checks availability and stage 2 authenticates. Silent mode only asks
                // whether the player is already authenticated, and otherwise the interactive
                // sign-in flow runs. Both results go through signInImpl to load the Player.
                GoogleServicesUtils.checkServiceAvailability(silent)
                        .continueWithTask(task -> {
                            if (task.getException() != null) {
                                return Tasks.forException(task.getException());
                            } else {
                                GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(PlatformUtils.getUnityActivity());
                                if (silent) {
                                    return gamesSignInClient.isAuthenticated().continueWithTask(task2 -> GoogleServicesUtils.signInImpl(task2));
                                } else {
                                    return gamesSignInClient.signIn().continueWithTask(task2 -> GoogleServicesUtils.signInImpl(task2));
                                }
                            }
                        })
                        .continueWithTask(task -> {
                            // Stage 3 rejects a null Player with code -1 and passes a non-null one
                            // on.
                            if (task.getException() != null) {
                                return Tasks.forException(task.getException());
                            } else {
                                Player player = task.getResult();
                                if (player != null) {
                                    return Tasks.forResult(player);
                                } else {
                                    return Tasks.forException(new PSAuthException(-1, "Auth account is null"));
                                }
                            }
                        })
                        .continueWithTask(task -> {
                            if (task.getException() != null) {
                                return Tasks.forException(task.getException());
                            } else {
                                Player player = task.getResult();
                                // Stage 4 pairs the player with the auth code. If the code request
                                // failed, getResult throws, which fails this stage, so the error
                                // reaches handleError and no player is reported without a code.
                                return GoogleServicesUtils.requestAuthCode()
                                        .continueWithTask(codeTask -> Tasks.forResult(new Pair<>(player, codeTask.getResult())));
                            }
                        })
                        .addOnSuccessListener(result -> PlatformUtils.executeOnUnity(callbackHandler, GoogleServicesUtils.serializeGoogleAccount(result.first, result.second)))
                        .addOnFailureListener(e -> GoogleServicesUtils.handleError(e, callbackHandler));
            }
        });
    }

    /**
     * Should only be called after successful {@link GamesSignInClient#signIn()} or {@link GamesSignInClient#isAuthenticated()} call.
     * Tries to obtain player's profile info.
     *
     * @param task last authentication task
     * @return task with player profile result
     */
    private static @NonNull Task<Player> signInImpl(@NonNull Task<AuthenticationResult> task) {
        // Completed from the getCurrentPlayer listener below, so the returned task finishes only
        // after the player loads.
        TaskCompletionSource<Player> signinTaskSource = new TaskCompletionSource<>();
        Activity activity = PlatformUtils.getUnityActivity();

        // A canceled task gives -2, any other failure gives -1 with its message, and a completed
        // but unauthenticated result gives -6. Each returns at once without querying the players
        // client.
        if (!task.isSuccessful()) {
            if (task.isCanceled()) {
                return Tasks.forException(new PSAuthException(-2, "User canceled sign-in"));
            } else {
                Exception exception = task.getException();
                String exceptionMessage = exception != null ? exception.getMessage() : "Unknown error";
                return Tasks.forException(new PSAuthException(-1, exceptionMessage));
            }
        }

        if (!task.getResult().isAuthenticated()) {
            return Tasks.forException(new PSAuthException(-6, "User not authenticated"));
        }

        // Пополнение списка данных пользователя никнеймом
        PlayersClient playersClient = PlayGames.getPlayersClient(activity);
        // A failed player load becomes -1 with the original message, or Unknown error when there
        // is no exception.
        playersClient.getCurrentPlayer().addOnCompleteListener(playerTask -> {
            if (playerTask.isSuccessful()) {
                signinTaskSource.setResult(playerTask.getResult());
            } else {
                Exception exception = playerTask.getException();
                String exceptionMessage = exception != null ? exception.getMessage() : "Unknown error";
                signinTaskSource.setException(new PSAuthException(-1, exceptionMessage));
            }
        });

        return signinTaskSource.getTask();
    }

    /**
     * On success it reports success true, and on failure it wraps the exception in
     * PSAuthException.
     */
    public static void unlockAchievement(String achievementId, final CallbackJsonHandler callbackHandler) {
        AchievementsClient achievementsClient = PlayGames.getAchievementsClient(PlatformUtils.getUnityActivity());
        achievementsClient.unlockImmediate(achievementId)
                .addOnSuccessListener(result -> PlatformUtils.executeOnUnity(callbackHandler, PlatformUtils.makeResult(true, null)))
                .addOnFailureListener(
                        e -> PlatformUtils.executeOnUnity(
                                callbackHandler,
                                PlatformUtils.makeResult(false, new PSAuthException(e))
                        )
                );
    }
}
