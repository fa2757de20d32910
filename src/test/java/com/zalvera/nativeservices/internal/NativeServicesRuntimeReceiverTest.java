/*
 * Robolectric test expecting connectivity broadcasts to send "OnNetworkChanged:" plus a type to
 * Unity only when the type changes. The helper none removes every network and broadcasts. The
 * helper changed sends CONNECTIVITY_ACTION and then drains the looper so the message lands before
 * the next step.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.zalvera.UnityHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NativeServicesRuntimeReceiverTest {
    @Test
    public void reportsNetworkTypeChangesOnly() {
        Activity activity = UnityHost.start().get();
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // Starts from no network and then clears the messages, so only the changes below are
        // counted.
        none(connectivity, activity);
        UnityHost.messages.clear();
        Network wifi = ShadowNetwork.newInstance(7);
        // The Wi-Fi network is given connected info plus internet and validated capabilities.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.addNetwork(wifi, info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        connectivity.setNetworkCapabilities(wifi, capabilities);
        changed(activity);
        // A second broadcast with the same Wi-Fi state must not add a message.
        changed(activity);
        none(connectivity, activity);
        // The expected list holds exactly one "wifi" and one "none".
        assertEquals(Arrays.asList("OnNetworkChanged:wifi", "OnNetworkChanged:none"), UnityHost.messages);
    }

    private static void none(ShadowConnectivityManager connectivity, Activity activity) {
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(null);
        changed(activity);
    }

    private static void changed(Activity activity) {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Without this idle, the message from this broadcast might not be recorded before the next
        // step.
        UnityHost.idle();
    }
}
