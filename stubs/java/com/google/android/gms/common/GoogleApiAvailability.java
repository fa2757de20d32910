// Stand-in for Google Play services' availability check (play-services-base): Play services count
// as available (ConnectionResult.SUCCESS) unless a test's own call to setAvailability sets another code.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private static int availability = ConnectionResult.SUCCESS;

    private GoogleApiAvailability() {
    }

    public static void setAvailability(int connectionResult) {
        availability = connectionResult;
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * The context is ignored, unlike the real check of the device's installed Play services; only
     * the stored code comes back.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public String getErrorString(int errorCode) {
        return GoogleApiAvailabilityLight.getInstance().getErrorString(errorCode);
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        if (availability == ConnectionResult.SUCCESS) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new ApiException(new Status(availability, getErrorString(availability))));
    }
}
