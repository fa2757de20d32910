package com.zalvera.auth;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstallId {
    /**
     * The {@code InstallId} provides an <i>a-</i>prefixed random {@link UUID} installation id,
     * stored in preferences and kept across reinstalls through {@link BackupManager}.
     * <p>
     * Use {@link #getInstallId(CallbackJsonHandler) public call} to obtain the install id.
     * </p>
     */

    private static final String TAG = "BACKUP";

    private static final String INSTALL_ID_KEY = "install_id";
    private static final long WAIT_BACKUP_TIMEOUT = 5 * 1000;

    private static final Object mutex = new Object();

    private InstallId() {
        throw new UnsupportedOperationException("Only static instance");
    }

    /**
     * This method builds a {@link UUID} from the first 16 bytes of a {@link String},
     * padding with zero bytes when it is shorter.
     *
     * @param deviceId source {@link String}
     * @return generated {@link UUID}
     */
    private static UUID generateUUID(String deviceId) {
        byte[] arr = new byte[16];
        byte[] bytes = deviceId.getBytes(Charset.defaultCharset());
        System.arraycopy(bytes, 0, arr, 0, Math.min(deviceId.length(), 16));

        long mostSigBits = 0, leastSigBits = 0;
        for (int i = 0; i < 8; i++) {
            // Bytes are packed big-endian, and & 255 stops negative bytes from sign-extending over
            // the higher bits. Example: "ab" fills arr with 61 62 00 ..., so mostSigBits is
            // 0x6162000000000000 and the UUID is 61620000-0000-0000-0000-000000000000.
            mostSigBits = (mostSigBits << 8) | (arr[i] & 255);
        }
        for (int i = 8; i < 16; i++) {
            leastSigBits = (leastSigBits << 8) | (arr[i] & 255);
        }

        return new UUID(mostSigBits, leastSigBits);
    }

    private static String getAndroidId(Context context) {
        String hwid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("9774d56d682e549c".equals(hwid)) { // Known non-unique ANDROID_ID value
            return null;
        }
        return hwid;
    }

    public static String getHardwareId() {
        Context context = PlatformUtils.getUnityContext();
        String id = getAndroidId(context);
        // A null or empty ANDROID_ID, including the filtered value, yields null. Otherwise the
        // result is "a-" plus the UUID built from the id.
        return (TextUtils.isEmpty(id)) ? null : ("a-" + generateUUID(id).toString());
    }

    /**
     * The main implementation of install identification for a specific context.
     * <br>If no install id is stored yet, this method requests a backup restore, waits for it
     * and, if the id is still missing, generates and stores a new random one.
     *
     * @param context source {@link Context}
     */
    public static void getInstallId(Context context, CallbackJsonHandler callbackJsonHandler) {
        String installId = AuthPreferences.getPrefString(context, INSTALL_ID_KEY, null);
        if (TextUtils.isEmpty(installId)) {
            BackupManager backupManager = new BackupManager(context);

            // Waits on the shared mutex until the restore observer calls notifyAll, or for at most
            // WAIT_BACKUP_TIMEOUT (5000 ms). It then reads preferences again, and a new random id
            // is created only if the restore brought none back.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String id;
                    // The id is read and, if missing, created under the mutex, so concurrent
                    // first calls all get the one id that the first of them stores.
                    synchronized (mutex) {
                        try {
                            mutex.wait(WAIT_BACKUP_TIMEOUT);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        id = AuthPreferences.getPrefString(context, INSTALL_ID_KEY, null);
                        if (TextUtils.isEmpty(id)) {
                            id = "a-" + UUID.randomUUID().toString();
                            AuthPreferences.setPrefString(context, INSTALL_ID_KEY, id);
                            // Schedules a backup so this id can be restored after a reinstall.
                            backupManager.dataChanged();
                        }
                    }

                    if (callbackJsonHandler != null) {
                        try {
                            PlatformUtils.executeOnUnity(callbackJsonHandler,
                                    new JSONObject().put("installId", id));
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to serialize new install data " + e.getMessage());
                            // Unity then receives null data instead of an id.
                            PlatformUtils.executeOnUnity(callbackJsonHandler, null);
                        }
                    }
                }
            }).start();

            RestoreObserver observer = new RestoreObserver() {
                @Override
                public void restoreFinished(int error) {
                    if (error != 0) {
                        Log.e(TAG, "Failed to restore backup with error code = " + error);
                    }

                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                }
            };
            // The waiting thread is already running, and its wait also ends on the timeout if the
            // restore never reports back.
            backupManager.requestRestore(observer);
        } else if (callbackJsonHandler != null) {
            try {
                PlatformUtils.executeOnUnity(callbackJsonHandler,
                        new JSONObject().put("installId", installId));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to serialize install data " + e.getMessage());
                PlatformUtils.executeOnUnity(callbackJsonHandler, null);
            }
        }
    }

    public static void getInstallId(CallbackJsonHandler callbackHandler) {
        getInstallId(PlatformUtils.getUnityContext(), callbackHandler);
    }
}
