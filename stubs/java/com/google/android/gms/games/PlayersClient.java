// Stand-in for Play Games' players client: the signed-in player of GamesSignInClient.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        Player player = GamesSignInClient.signedInPlayer();
        return player != null ? Tasks.forResult(player) : Tasks.forException(GamesSignInClient.signInRequired());
    }
}
