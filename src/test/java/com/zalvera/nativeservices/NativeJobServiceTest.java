/*
 * Runs NativeJobService against a local HTTP server whose reply depends on the request path. Every
 * reply sends the path as its ETag. update schedules job 1011 only when the settings asset has a
 * download URL. A run must store the parsed Unity arguments and the ETag, log each failure to
 * init_analytics, and ask to be rescheduled only on some failures.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import com.sun.net.httpserver.HttpServer;
import com.zalvera.UnityHost;
import com.zalvera.nativeservices.internal.UnitySettingsInitializer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class NativeJobServiceTest {
    /**
     * Each request is recorded as "path If-None-Match", where the tag is "null" if the request
     * sent none.
     */
    private final List<String> asked = new ArrayList<>();
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath(), tag = x.getRequestHeaders().getFirst("If-None-Match");
            asked.add(path + " " + tag);
            // /ok returns valid JSON and /bad returns broken JSON. Every other path returns an
            // empty body.
            byte[] body = (path.equals("/ok") ? "{\"default\":\"gles30\"}" : path.equals("/bad") ? "{bad" : "").getBytes();
            // /fail always gets 500. A request whose If-None-Match equals its path gets 304.
            // Everything else gets 200.
            int code = path.equals("/fail") ? 500 : path.equals(tag) ? 304 : 200;
            x.getResponseHeaders().add("ETag", path);
            // A length of -1 means no response body, which applies to every non-200 reply and to
            // empty bodies.
            x.sendResponseHeaders(code, code != 200 || body.length == 0 ? -1 : body.length);
            if (code == 200) {
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void updateSchedulesDownloadThatAppliesSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        UnitySettingsInitializer.update(app);
        // With the application's own assets, no job is pending.
        assertNull(shadowOf(scheduler).getPendingJob(1011));
        UnitySettingsInitializer.update(UnityHost.withAsset("native_data", "{\"unityInitParamsUrl\":\"" + url + "/ok\"}"));
        JobInfo job = shadowOf(scheduler).getPendingJob(1011);
        assertEquals(NativeJobService.class.getName(), job.getService().getClassName());
        // The scheduled job's own extras are passed in. Its "default":"gles30" becomes the stored
        // argument "-force-gles30".
        assertFalse(run(job.getExtras()));
        assertEquals("-force-gles30", prefs().getString("com.zalvera.nativeservices.unity_cmd_arguments", null));
    }

    @Test
    public void downloadKeepsEtagAndReschedulesOnlyOnFailure() throws Exception {
        assertFalse(run("/ok"));
        assertFalse(run("/ok"));
        // The second request sends the stored ETag "/ok" and gets 304. That still counts as
        // success, with no reschedule.
        assertEquals("/ok /ok", asked.get(1));
        assertEquals("/ok", prefs().getString("com.zalvera.nativeservices.unity_settings_etag", null));
        // A 500 and an empty body both ask to be rescheduled.
        assertTrue(run("/fail"));
        assertTrue(run("/empty"));
        // A body that does not parse is reported as finished, with no reschedule.
        assertFalse(run("/bad"));
        // None of the failed runs replaced the stored ETag.
        assertEquals("/ok", prefs().getString("com.zalvera.nativeservices.unity_settings_etag", null));
        String analytics = prefs().getString("com.zalvera.nativeservices.init_analytics", "");
        // Each failure leaves its own message in the init_analytics text.
        assertTrue(analytics.contains("code 500") && analytics.contains("Empty response") && analytics.contains("of {bad"));
    }

    private SharedPreferences prefs() {
        return Utils.getUnitySharedPreferences(RuntimeEnvironment.getApplication());
    }

    private boolean run(String path) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("downloadUrl", url + path);
        return run(extras);
    }

    private boolean run(PersistableBundle extras) throws Exception {
        NativeJobService service = Robolectric.setupService(NativeJobService.class);
        // onStartJob must return true, meaning the work goes on after it returns. The parameters
        // carry job id 1011 and the extras.
        assertTrue(service.onStartJob(new JobParameters(null, null, 1011, extras, null, null, 0, false, false, false, null, null, null)));
        ShadowJobService job = shadowOf(service);
        // The loop waits at most 500 × 10 ms = 5 s for jobFinished, idling the main looper in case
        // the service posts work there.
        for (int i = 0; i < 500 && !job.getIsJobFinished(); i++) {
            Thread.sleep(10);
            UnityHost.idle();
        }
        assertTrue(job.getIsJobFinished());
        // The result is the reschedule flag the service passed to jobFinished.
        return job.getIsRescheduleNeeded();
    }
}
