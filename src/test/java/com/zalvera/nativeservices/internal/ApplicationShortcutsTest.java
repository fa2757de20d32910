/*
 * Robolectric test expecting shortcuts from the settings JSON to become dynamic shortcuts. Each
 * one opens the launcher activity and carries its id in the "shortcut" extra.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.UnityHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationShortcutsTest {
    @Test
    public void shortcutsFromSettingsOpenTheGameWithTheirId() throws Exception {
        Context context = UnityHost.start().get().getApplicationContext();
        ComponentName launcher = new ComponentName(context, UnityPlayerActivity.class);
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // The shortcut intent targets the launcher activity, so one with a MAIN/LAUNCHER filter
        // must exist first.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        // Of the two entries, only the one with an id is expected to become a shortcut, hence a
        // count of one.
        ApplicationShortcuts.setup(context, new JSONObject("{\"shortcuts\":[{\"name\":\"x\"},"
                + "{\"id\":\"play\",\"name\":\"Play\",\"description\":\"Play now\"}]}"));
        List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        ShortcutInfo shortcut = shortcuts.get(0);
        assertEquals("play", shortcut.getId());
        assertEquals("Play", shortcut.getShortLabel());
        assertEquals("Play now", shortcut.getLongLabel());
        assertEquals(launcher, shortcut.getIntent().getComponent());
        // The id is repeated in the intent's "shortcut" extra so the game can tell which shortcut
        // opened it.
        assertEquals("play", shortcut.getIntent().getStringExtra("shortcut"));
    }
}
