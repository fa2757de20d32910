/*
 * Replaces the app's whole dynamic shortcut list with the valid entries of the settings'
 * "shortcuts" array. setDynamicShortcuts replaces rather than adds, so a shortcut left out of the
 * array disappears. An empty array clears all dynamic shortcuts.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets the dynamic launcher shortcuts from the settings' "shortcuts" array. A shortcut opens the
 * launch intent with the extra "shortcut" holding its id, which reaches Unity through
 * Utils.getLaunchIntent.
 */
public final class ApplicationShortcuts extends SettingsDataInitializer {

    public static void setup(Context context, JSONObject settings) {
        // ShortcutManager exists only from API 25 (N_MR1). Below that, the method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        JSONArray shortcutsData = settings.optJSONArray("shortcuts");
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the manager, the array or the launch intent is missing, the method returns and
        // existing shortcuts stay as they are.
        if (shortcutManager == null || shortcutsData == null || launchIntent == null) {
            return;
        }

        List<ShortcutInfo> shortcuts = new ArrayList<>();
        for (int i = 0; i < shortcutsData.length(); i++) {
            JSONObject shortcut = shortcutsData.optJSONObject(i);
            String id = shortcut != null ? shortcut.optString("id") : null;
            // A missing id gives "", and a JSON null id gives the text "null"; both entries are
            // skipped.
            if (TextUtils.isEmpty(id) || "null".equals(id)) {
                continue;
            }
            // Each shortcut gets its own copy of the launch intent, so the extras of different
            // shortcuts do not mix.
            Intent intent = new Intent(launchIntent).putExtra("shortcut", id);

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id).setIntent(intent);
            String name = getStringByResourceId(context, shortcut.optString("name"));
            // A dynamic shortcut needs a short label, so the id stands in when the name resource
            // is empty.
            builder.setShortLabel(TextUtils.isEmpty(name) ? id : name);
            String description = getStringByResourceId(context, shortcut.optString("description"));
            if (!TextUtils.isEmpty(description)) {
                builder.setLongLabel(description);
            }
            Icon icon = getIconByResourceId(context, shortcut.optString("icon"));
            if (icon != null) {
                builder.setIcon(icon);
            }
            shortcuts.add(builder.build());
        }
        // If the list is longer than ShortcutManager's per-activity maximum, this call throws
        // IllegalArgumentException.
        shortcutManager.setDynamicShortcuts(shortcuts);
    }
}
