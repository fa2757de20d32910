// Stand-in for a Play Games player profile: the account that the caller of the stand-in puts on
// the device with GamesSignInClient.setDeviceAccount.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String playerId;
    private final String displayName;
    private final Uri bannerImageLandscapeUri;

    public Player(String playerId, String displayName, Uri bannerImageLandscapeUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.bannerImageLandscapeUri = bannerImageLandscapeUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getBannerImageLandscapeUri() {
        return bannerImageLandscapeUri;
    }
}
