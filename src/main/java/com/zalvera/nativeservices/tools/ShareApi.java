/*
 * Opens Android's share chooser for plain text, for content fetched from a URL, or for a byte
 * array. Each public method checks its input and then switches to the UI thread of
 * UnityPlayer.currentActivity. Text goes straight into an ACTION_SEND intent. URLs and byte arrays
 * go to an AsyncTask whose background step uses shareDataImpl to copy the bytes into a private app
 * file and attach a content URI. onPostExecute then shows the chooser. A null intent from the
 * background step means the error has already been logged, and no chooser appears.
 */
package com.zalvera.nativeservices.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalvera.nativeservices.R;
import com.zalvera.nativeservices.Utils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class ShareApi {
    private static final String TAG = "ShareApi";

    /**
     * Null or empty text only logs an error; no intent is built.
     */
    public static void shareText(final String text) {
        if (!TextUtils.isEmpty(text)) {
            // currentActivity is read again inside run, so the chooser starts from whichever
            // activity is current when the runnable executes, not when shareText was called.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = UnityPlayer.currentActivity;
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.com_zalvera_nativeservices_share)));
                }
            });
        } else {
            Utils.logE("NativeServicesShareAPIShareText error: text is empty");
        }
    }

    /**
     * resourceUri must be non-empty; text may be null or empty, in which case no EXTRA_TEXT is
     * attached.
     */
    public static void shareResource(final String resourceUri, final String text) {
        if (!TextUtils.isEmpty(resourceUri)) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // AsyncTask instances must be created and executed on the main thread, which
                    // is why the task is started inside runOnUiThread rather than on the caller's
                    // thread.
                    new ShareResourceTask().execute(resourceUri, text);
                }
            });
        } else {
            Utils.logE("NativeServicesShareAPIShareResource error: resourceUri is empty");
        }
    }

    /**
     * A null or zero-length array is rejected here; an empty mimeType is allowed and falls back to
     * application/octet-stream in shareDataImpl.
     */
    public static void shareData(final byte[] data, final String mimeType, final String text) {
        if ((data != null) && (data.length != 0)) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ShareDataTask(text, mimeType).execute(data);
                }
            });
        } else {
            Utils.logE("NativeServicesShareAPIShareData error: data is empty");
        }
    }

    /**
     * Runs on a task's background thread; it closes only the file it writes, leaving inputStream
     * to the caller, and any IOException propagates so the task returns null.
     */
    private static void shareDataImpl(InputStream inputStream, String mimeType, Intent sendIntent) throws IOException {
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }

        // For example, a clock of 12345 ms with "image/png" gives "12345.png", the name the
        // content URI below exposes.
        String fileName = System.currentTimeMillis() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        OutputStream fos = null;
        try {
            // The file on disk is named from the hash of the display name, so each timestamped
            // share gets its own private file.
            String fileInternalName = "share.clip." + Integer.toHexString(fileName.hashCode());

            // MODE_PRIVATE replaces any existing file with the same internal name.
            fos = appContext.openFileOutput(fileInternalName, Context.MODE_PRIVATE);

            copy(inputStream, fos);

            // The data is flushed before the URI is attached, so the bytes are written out when
            // the receiving app reads them.
            fos.flush();

            final Uri fileUri = Uri.parse("content://" + appContext.getPackageName() + ".NativeServicesProvider/shared/" + fileName);
            appContext.grantUriPermission(appContext.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            sendIntent.setType(mimeType);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // This flag passes read access for the URI on to the app picked in the chooser.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } finally {
            if (fos != null)
                fos.close();
        }
    }

    /**
     * params[0] is the URL to download; the optional params[1] is text sent alongside it.
     */
    private static class ShareResourceTask extends AsyncTask<String, Void, Intent> {
        @Override
        protected Intent doInBackground(String... params) {
            String uriString = params[0];

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            if (params.length > 1) {
                if (!TextUtils.isEmpty(params[1])) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, params[1]);
                }
            }

            InputStream inputStream = null;
            try {
                String mimeType = null;
                // The MIME type is inferred from the URL's extension, so a URL ending in pic.jpg
                // gives "jpg" and then "image/jpeg"; with no known extension it stays null and
                // becomes application/octet-stream.
                final String extension = MimeTypeMap.getFileExtensionFromUrl(uriString);
                if (!TextUtils.isEmpty(extension)) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }

                // A malformed URL throws MalformedURLException, a subclass of IOException, so it
                // is logged by the catch below like a failed download.
                inputStream = new URL(uriString).openStream();

                shareDataImpl(inputStream, mimeType, sendIntent);

                return sendIntent;
            } catch (IOException ex) {
                Log.e(TAG, "File I/O exception for " + uriString, ex);
                Utils.logE("NativeServicesShareAPIShareResource download error: {0}", ex.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // This is reached only after a caught IOException, and the null tells onPostExecute to
            // skip the chooser.
            return null;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            if (intent == null) {
                return;
            }

            Activity activity = UnityPlayer.currentActivity;

            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.com_zalvera_nativeservices_share)));
        }
    }

    /**
     * The share text and MIME type are fields because the AsyncTask parameters carry only the byte
     * array.
     */
    private static class ShareDataTask extends AsyncTask<byte[], Void, Intent> {
        private String shareText;
        private String mimeType;

        ShareDataTask(String shareText, String mimeType) {
            this.shareText = shareText;
            this.mimeType = mimeType;
        }

        @Override
        protected Intent doInBackground(byte[]... params) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            if (!TextUtils.isEmpty(shareText)) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }

            InputStream inputStream = null;
            try {
                // ByteArrayInputStream reads the caller's array directly, so the array should not
                // be changed until the task finishes.
                inputStream = new ByteArrayInputStream(params[0]);
                shareDataImpl(inputStream, mimeType, sendIntent);

                return sendIntent;
            } catch (IOException ex) {
                Log.e(TAG, "File I/O exception for share data " + mimeType, ex);
                Utils.logE("NativeServicesShareAPIShareData error: {0}", ex.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            if (intent == null) {
                return;
            }

            Activity activity = UnityPlayer.currentActivity;
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.com_zalvera_nativeservices_share)));
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, and closes neither stream.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int size = 0;

        while ((size = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, size);
        }
    }
}
