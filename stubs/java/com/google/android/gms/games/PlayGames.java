// Stand-in for Play Games services v2's entry point: the clients of the in-memory stand-ins.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }
}
