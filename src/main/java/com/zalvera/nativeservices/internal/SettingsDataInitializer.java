/*
 * Shared helpers that resolve settings values, which can be resource names, into drawable icons or
 * strings from the app's own package, plus an empty setup hook.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.text.TextUtils;

import org.json.JSONObject;

public abstract class SettingsDataInitializer {
    static Icon getIconByResourceId(Context context, String iconResource) {
        // Only a non-empty value starting with a letter is looked up as a drawable; anything else,
        // or an unknown name, yields null.
        if (!TextUtils.isEmpty(iconResource) && !iconResource.equals("null"))
            if (Character.isLetter(iconResource.charAt(0))) {
                int id = context.getResources().getIdentifier(iconResource, "drawable", context.getPackageName());
                return (id != 0) ? Icon.createWithResource(context, id) : null;
            }
        return null;
    }

    /**
     * Resolves a string resource by name. An unknown name such as "Main" is returned as literal
     * text, while empty, "null" or non-letter-initial values give "".
     */
    public static String getStringByResourceId(Context context, String nameResource) {
        if (!TextUtils.isEmpty(nameResource) && !nameResource.equals("null")) {
            if (Character.isLetter(nameResource.charAt(0))) {
                int id = context.getResources().getIdentifier(nameResource, "string", context.getPackageName());
                return (id != 0) ? context.getString(id) : nameResource;
            }
        }
        return "";
    }

    public static void setup(Context context, JSONObject settings) {
    }
}
