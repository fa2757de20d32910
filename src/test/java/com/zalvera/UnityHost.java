package com.zalvera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.auth.PlatformUtils;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.NativeServicesProvider;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper that does what Android and Unity do at a game's start: the provider is created from
 * the manifest, Unity registers its message listener on its own thread (here the main looper),
 * then the player activity is built up to resumed. Messages reach {@link #messages} as
 * "name:payload".
 */
public final class UnityHost {
    public static final List<String> messages = new ArrayList<>();

    public static ActivityController<UnityPlayerActivity> start() {
        UnityPlayer.currentActivity = null;
        Robolectric.setupContentProvider(NativeServicesProvider.class, "com.zalvera.nativeservices.NativeServicesProvider");
        CoreUtils.registerUnityMessageListener((name, payload) -> messages.add(name + ":" + payload));
        PlatformUtils.setup();
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private UnityHost() {
    }
}
