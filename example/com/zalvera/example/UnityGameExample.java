package com.zalvera.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.auth.PlatformUtils;
import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.NativeServicesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the Android host and this class does Unity's part. Android creates the
 * library's provider before any activity; Unity then registers its message listener, shows its
 * player activity and asks for the session info. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void start() {
        Robolectric.setupContentProvider(NativeServicesProvider.class, "com.zalvera.nativeservices.NativeServicesProvider");
        CoreUtils.registerUnityMessageListener((name, payload) -> System.out.println("Unity message " + name + ": " + payload));
        PlatformUtils.setup();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Session info: " + Utils.getSessionInfo());
    }
}
