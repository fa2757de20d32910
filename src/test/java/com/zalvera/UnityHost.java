package com.zalvera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.auth.PlatformUtils;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.NativeServicesProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /** The application, seeing only the given asset as a game's own file would replace the shipped one. */
    public static Context withAsset(String name, String content) throws IOException {
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(content.getBytes());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private UnityHost() {
    }
}
