/*
 * Downloads a JSON settings document from the URL given in the job extras and passes it to
 * UnitySettingsInitializer, running the network work on a background thread. onStartJob checks the
 * URL, hands downloadConfig to a one-off executor, and finishJob reports the outcome to the
 * scheduler from the main looper. downloadConfig keeps its state in the Unity shared preferences:
 * the last ETag, used for conditional requests, and a counter of fallback results. The result of
 * downloadConfig decides whether the job asks to be rescheduled.
 */
package com.zalvera.nativeservices;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zalvera.nativeservices.internal.InitializationAnalytics;
import com.zalvera.nativeservices.internal.UnitySettingsInitializer;
import com.zalvera.nativeservices.tools.ToolsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeJobService extends JobService {

    private static final String TAG = "NativeJobService";
    public static final int JOB_ID = 1011;
    public static final String DOWNLOAD_URL_PARAM = "downloadUrl";


    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // Returning false tells the system no work is still running, so bad extras end the job
        // without a retry.
        if (jobParameters == null || !jobParameters.getExtras().containsKey(DOWNLOAD_URL_PARAM)) {
            Log.e(TAG, "Job parameters are wrong");
            return false;
        }
        final String url = jobParameters.getExtras().getString(DOWNLOAD_URL_PARAM);
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "Required unityInitParamsUrl is empty");
            return false;
        }
        final URL paramsUrl;
        try {
            paramsUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Failed to parse unityInitParamsUrl", e);
            return false;
        }


        // A new single-thread executor is created per job; calling shutdown right after execute
        // still lets the queued download run.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = downloadConfig(paramsUrl);
                // downloadConfig returns true on a processed body, on 304 and on a JSON parse
                // error, so only network, HTTP status or empty-body failures request a reschedule.
                finishJob(jobParameters, !result);
            }
        });
        // The thread ends once the download has run.
        executorService.shutdown();

        // True means work continues on another thread, and jobFinished must be called later, which
        // finishJob does.
        return true;
    }


    /**
     * Posts to the main looper so jobFinished is called from the main thread rather than the
     * executor thread.
     */
    private void finishJob(JobParameters jobParameters, boolean needReschedule) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                jobFinished(jobParameters, needReschedule);
            }
        });
    }

    private boolean downloadConfig(URL url) {
        final SharedPreferences sp = Utils.getUnitySharedPreferences(getApplicationContext());
        final String lastEtag = sp.getString("com.zalvera.nativeservices.unity_settings_etag", null);
        int failedAttempts = sp.getInt("com.zalvera.nativeservices.unity_settings_attempts_remote", 0);
        // While in fallback, the ETag is not sent so the full config is fetched again
        final boolean fallback = failedAttempts > 0 && failedAttempts < 4;
        HttpURLConnection connection = null;
        boolean result = false;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            if (!TextUtils.isEmpty(lastEtag) && !fallback) {
                connection.setRequestProperty("If-None-Match", lastEtag);
            }
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String content;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine strips line terminators, so content is the body with its newlines
                    // removed, and the MD5 below is taken over that joined text.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    content = builder.toString();
                }

                if (!TextUtils.isEmpty(content)) {
                    String newEtag = connection.getHeaderField("Etag");
                    // A response without an ETag is treated as changed, so its body is always
                    // applied.
                    final boolean etagHasChanged = TextUtils.isEmpty(newEtag) || !newEtag.equals(lastEtag);

                    // With an unchanged ETag outside fallback the body is ignored, yet the
                    // download still counts as a success.
                    if (etagHasChanged || fallback) {
                        if (etagHasChanged) {
                            failedAttempts = 0;
                        }
                        final InitializationAnalytics initAnalytics = UnitySettingsInitializer.prepareSettings(new JSONObject(content), sp);
                        // Example: a stored count of 2, the same ETag and a FALLBACK result give
                        // 3, then 4. From then on fallback is off. A changed ETag first resets the
                        // count to 0, so a FALLBACK result there gives 1.
                        failedAttempts = initAnalytics.space == InitializationAnalytics.Space.FALLBACK ? failedAttempts + 1 : 0;
                        initAnalytics.type = InitializationAnalytics.InitType.REMOTE;
                        initAnalytics.etag = newEtag == null ? "{null}" : newEtag;
                        initAnalytics.hash = ToolsHelper.calculateMd5(content);
                        initAnalytics.attemptsCount = failedAttempts;

                        SharedPreferences.Editor editor = sp.edit();
                        if (!TextUtils.isEmpty(newEtag)) {
                            editor.putString("com.zalvera.nativeservices.unity_settings_etag", newEtag);
                        } else {
                            editor.remove("com.zalvera.nativeservices.unity_settings_etag");
                        }
                        // apply writes asynchronously; the fallback counter is stored here and the
                        // other attempts key is reset to 0.
                        editor.putInt("com.zalvera.nativeservices.unity_settings_attempts_remote", failedAttempts).putInt("com.zalvera.nativeservices.unity_settings_attempts", 0).apply();
                        UnitySettingsInitializer.addInitAnalytics(getApplicationContext(), initAnalytics);
                    }
                    result = true;
                } else {
                    throw new DataFormatException("Empty response");
                }
            } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                result = true;
            } else {
                // Any other status is turned into an IOException so it takes the same logging and
                // analytics path as a network failure, leaving result false.
                throw new IOException("Http status code " + responseCode);
            }
        } catch (IOException | DataFormatException e) {
            Log.e(TAG, "Failed to download params from url " + url + ": " + e.getMessage(), e);
            UnitySettingsInitializer.addInitAnalytics(getApplicationContext(), new InitializationAnalytics(InitializationAnalytics.InitType.REMOTE, e));
        } catch (JSONException ex) {
            // A body that is not valid JSON is logged and recorded, but counts as success so the
            // job does not ask to be rescheduled.
            result = true;
            Log.e(TAG, "Failed to parse params from url " + url + ": " + ex.getMessage(), ex);
            UnitySettingsInitializer.addInitAnalytics(getApplicationContext(), new InitializationAnalytics(InitializationAnalytics.InitType.REMOTE, ex));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False asks the system not to reschedule a stopped job; the executor thread is not
        // interrupted and still calls finishJob when the download ends.
        return false;
    }
}
