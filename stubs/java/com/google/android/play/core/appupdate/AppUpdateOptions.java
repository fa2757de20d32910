// Stand-in for the Play Store in-app update: the options of one update flow.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static AppUpdateOptions defaultOptions(int appUpdateType) {
        return new AppUpdateOptions(appUpdateType);
    }
}
