/*
 * Checks how UnitySettingsInitializer turns settings JSON into Unity arguments and analytics. The
 * first test goes through getUnityCmdArguments with the embedded settings. The others use pick,
 * which runs prepareSettings on the given JSON and returns the analytics as JSON.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.glcheck.VulkanCheck;
import com.zalvera.nativeservices.glcheck.VulkanInfo;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitySettingsInitializerTest {
    private static final String ARGS = "com.zalvera.nativeservices.unity_cmd_arguments";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Utils.getUnitySharedPreferences(context);

    private JSONObject pick(String settings) throws Exception {
        // Run first so that the once-per-version embedded pass has already happened before the
        // given settings are judged.
        UnitySettingsInitializer.getUnityCmdArguments(context);
        InitializationAnalytics a = UnitySettingsInitializer.prepareSettings(new JSONObject(settings), prefs);
        a.type = InitializationAnalytics.InitType.EMBEDDED;
        return a.toJson();
    }

    @Test
    public void embeddedSettingsAppliedOncePerVersion() throws Exception {
        // The first call on a fresh app applies the embedded settings and records app version 1.
        // After that, calls return whatever is saved under ARGS and add no analytics entry.
        assertEquals("-force-vulkan", UnitySettingsInitializer.getUnityCmdArguments(context));
        assertEquals(1, prefs.getInt("com.zalvera.nativeservices.unity_settings_appver", 0));
        prefs.edit().putString(ARGS, "saved").apply();
        assertEquals("saved", UnitySettingsInitializer.getUnityCmdArguments(context));
        JSONArray saved = new JSONArray(prefs.getString("com.zalvera.nativeservices.init_analytics", ""));
        assertEquals(1, saved.length());
        assertEquals("embedded", saved.getJSONObject(0).getString("Type"));
        assertEquals("default", saved.getJSONObject(0).getString("Space"));
    }

    @Test
    public void conditionsOnDeviceAndVersion() throws Exception {
        // The first condition fails on model "x", which is reported as ModelNotMatched. The second
        // matches all four keys, which are echoed in order. Bounds 1.0..1.0 both match, so the app
        // is at 1.0, which is reported as AppVersionName 100.
        JSONObject a = pick("{\"gles32\":[{\"model\":\"x\"},{\"model\":\"robolectric,robolectric\","
                + "\"versionMin\":\"1.0\",\"versionMax\":\"1.0\",\"androidSdk\":\"35\"}],\"default\":\"gles20\"}");
        assertEquals("-force-gles32", a.getString("UnityArgs"));
        assertEquals("condition", a.getString("Space"));
        assertEquals("x", a.getString("ModelNotMatched"));
        assertEquals("model=robolectric,robolectric;versionMin=1.0;versionMax=1.0;androidSdk=35",
                a.getString("ConditionMatched"));
        assertEquals(100, a.getInt("AppVersionName"));
        // Each condition fails on one key: 1.1 is above 1.0, 0.9 is below it, SDK 36 differs from
        // the device's 35, and a bare model lacks the pair form. So the default gles20 wins.
        assertEquals("-force-gles20", pick("{\"gles32\":[{\"versionMin\":\"1.1\"},{\"versionMax\":\"0.9\"},"
                + "{\"androidSdk\":\"36\"},{\"model\":\"robolectric\"}],\"default\":\"gles20\"}").getString("UnityArgs"));
        // Either way the result is metal, which gives no argument, and "" is stored rather than
        // left unset.
        assertEquals("", pick("{\"metal\":[{\"androidSdk\":\"1\"}],\"default\":\"metal\"}").getString("UnityArgs"));
        assertEquals("", prefs.getString(ARGS, null));
    }

    @Test
    public void gpuConditions() throws Exception {
        VulkanInfo info = VulkanCheck.getInfo();
        // A vendorId taken from the host's real Vulkan info matches, and the analytics echo that
        // GPU's fields.
        JSONObject a = pick("{\"vulkan\":[{\"vendorId\":\"" + info.vendorId + "\"}],\"default\":\"gles30\"}");
        assertEquals("-force-vulkan", a.getString("UnityArgs"));
        assertEquals("vendorId=" + info.vendorId, a.getString("ConditionMatched"));
        assertEquals(Long.toString(info.deviceId), a.getString("DeviceId"));
        assertEquals(info.driverVersion, a.getLong("DriverVersion"));
        assertEquals(info.deviceName, a.getString("GpuName"));
        a = pick("{\"vulkan\":[{\"gpuName\":\"no such gpu\"}],\"default\":\"gles30\"}");
        assertEquals("-force-gles30", a.getString("UnityArgs"));
        assertEquals("default", a.getString("Space"));

        // A GPU whose packed driver version is past the int range.
        Field known = UnitySettingsInitializer.class.getDeclaredField("vulkanInfo");
        known.setAccessible(true);
        VulkanInfo gpu = new VulkanInfo();
        gpu.driverVersion = 0x86A34000L;
        known.set(null, gpu);
        try {
            assertEquals("-force-vulkan", pick("{\"vulkan\":[{\"driverVersion\":\"2258845696\"}],\"default\":\"gles30\"}").getString("UnityArgs"));
            assertEquals("-force-gles30", pick("{\"vulkan\":[{\"driverVersion\":\"2258845697\"}],\"default\":\"gles30\"}").getString("UnityArgs"));
        } finally {
            known.set(null, info);
        }
    }
}
