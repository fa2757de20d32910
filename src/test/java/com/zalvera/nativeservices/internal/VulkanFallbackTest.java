/*
 * Checks that when a Vulkan condition cannot be evaluated, the initializer takes the fallback
 * entry, and how launches are counted in the attempts key.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvera.UnityHost;
import com.zalvera.nativeservices.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs in its own JVM whose VK_ICD_FILENAMES names a missing driver (pom.xml), so getInfo() throws.
@RunWith(RobolectricTestRunner.class)
public class VulkanFallbackTest {
    @Test
    public void conditionErrorPicksFallbackAndCountsAttempts() throws Exception {
        Context context = UnityHost.withAsset("initialization_data",
                "{\"vulkan\":[{\"vendorId\":\"1\"}],\"default\":\"vulkan\",\"fallback\":\"gles30\"}");
        SharedPreferences prefs = Utils.getUnitySharedPreferences(context);
        // Each pass plants "saved". Runs 1 to 4 ignore it and recompute gles30 while attempts
        // climb from 1 to 4. On run 5, attempts stay at 4 and the saved value is returned.
        for (int i = 1; i <= 5; i++) {
            prefs.edit().putString("com.zalvera.nativeservices.unity_cmd_arguments", "saved").apply();
            assertEquals(i < 5 ? "-force-gles30" : "saved", UnitySettingsInitializer.getUnityCmdArguments(context));
            assertEquals(Math.min(i, 4), prefs.getInt("com.zalvera.nativeservices.unity_settings_attempts", 0));
        }
        // Four recomputations leave three analytics entries, the first counting 2 and the last 4,
        // from the fallback space and carrying the Vulkan error.
        JSONArray saved = new JSONArray(prefs.getString("com.zalvera.nativeservices.init_analytics", ""));
        assertEquals(3, saved.length());
        JSONObject last = saved.getJSONObject(2);
        assertEquals(2, saved.getJSONObject(0).getInt("AttemptsCount"));
        assertEquals(4, last.getInt("AttemptsCount"));
        assertEquals("fallback", last.getString("Space"));
        // The error text doubles as the assertion message, so a mismatch shows it.
        assertTrue(last.getString("Error"), last.getString("Error").startsWith("vkCreateInstance failed: VkResult -9"));
    }
}
