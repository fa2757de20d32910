// Stand-in for Play Games achievements, kept in memory for the process: fails with an ApiException
// unless a player is signed in, otherwise records unlocks and steps per player.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    private static final Set<String> unlocked = new HashSet<>();
    private static final Map<String, Integer> steps = new HashMap<>();

    private static String key(Player player, String achievementId) {
        return player.getPlayerId() + "/" + achievementId;
    }

    public Task<Void> unlockImmediate(String achievementId) {
        Player player = GamesSignInClient.signedInPlayer();
        if (player == null) {
            return Tasks.forException(GamesSignInClient.signInRequired());
        }
        unlocked.add(key(player, achievementId));
        return Tasks.forResult(null);
    }

    /** Sets the steps to at least numSteps; the result tells whether the recorded steps rose. */
    public Task<Boolean> setStepsImmediate(String achievementId, int numSteps) {
        Player player = GamesSignInClient.signedInPlayer();
        if (player == null) {
            return Tasks.forException(GamesSignInClient.signInRequired());
        }
        String key = key(player, achievementId);
        Integer current = steps.get(key);
        boolean rose = current == null || numSteps > current;
        if (rose) {
            steps.put(key, numSteps);
        }
        return Tasks.forResult(rose);
    }

    public Task<Intent> getAchievementsIntent() {
        if (GamesSignInClient.signedInPlayer() == null) {
            return Tasks.forException(GamesSignInClient.signInRequired());
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
