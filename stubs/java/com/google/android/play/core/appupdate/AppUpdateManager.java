// Stand-in for the Play Store in-app update: answers "no update" unless a test's own call to
// setUpdateAvailable says otherwise; the immediate flow then ends with RESULT_OK.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppUpdateManager {
    private static boolean updateAvailable;

    public static void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(new AppUpdateInfo(updateAvailable));
    }

    public Task<Integer> startUpdateFlow(AppUpdateInfo appUpdateInfo, Activity activity, AppUpdateOptions options) {
        return Tasks.forResult(Activity.RESULT_OK);
    }
}
