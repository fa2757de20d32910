/*
 * Stores ANRError objects as Java-serialized files with random UUID names in an "anrs" folder
 * under the app's files directory, and reads them back. saveAnr creates the folder when needed and
 * writes one file per error. loadAnrs reads every file in the folder and deletes each one after
 * the attempt, whether or not it could be read, so each dump is returned at most once.
 */
package com.zalvera.nativeservices.anr;

import android.content.Context;
import android.util.Log;

import com.github.anrwatchdog.ANRError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public final class ANRDumper {
    private static final String TAG = "ANRDumper";

    /**
     * Returns null for a null context, when creation fails, or when the folder does not exist;
     * with createIfMissing false, a folder that was never made yields null rather than an empty
     * directory.
     */
    private static File getSaveDirectory(Context context, boolean createIfMissing) {
        if (context == null) {
            Log.e(TAG, "Failed to get directory for dumped ANRs. Context doesn't exist");
            return null;
        }
        File anrDir = new File(context.getFilesDir(), "anrs");
        if (createIfMissing && !anrDir.exists() && !anrDir.mkdirs()) {
            Log.e(TAG, "Failed to create directory for dumped ANRs");
            return null;
        }
        return anrDir.exists() ? anrDir : null;
    }

    public static ArrayList<ANRError> loadAnrs(Context context) {
        File anrFolder = getSaveDirectory(context, false);
        if (anrFolder == null) {
            return null;
        }
        File[] dumpedAnrs = anrFolder.listFiles();
        // A missing or empty folder gives null rather than an empty list, so callers must check
        // for null.
        if (dumpedAnrs == null || dumpedAnrs.length == 0) {
            return null;
        }
        ArrayList<ANRError> anrs = new ArrayList<>();
        // Files that cannot be read are skipped, so the list can be empty even when files existed.
        for (File anr : dumpedAnrs) {
            ANRError anrError = loadErrorFromFile(anr);
            if (anrError != null) {
                anrs.add(anrError);
            }
        }
        return anrs;
    }

    /**
     * Returns null on any read or cast failure. Closing the object stream also closes the file
     * stream beneath it, so only one of the two is closed.
     */
    private static ANRError loadErrorFromFile(File file) {
        FileInputStream fileInputStream = null;
        ObjectInputStream is = null;
        ANRError error = null;
        try {
            fileInputStream = new FileInputStream(file);
            is = new ObjectInputStream(fileInputStream);
            error = (ANRError) is.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.e(TAG, "Failed to load anr from dump", e);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to load anr from dump", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close output stream", e);
                }
            } else if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file output stream", e);
                }
            }
            // The file is deleted in the finally block, so a corrupt dump is removed instead of
            // failing again on every load.
            if (!file.delete()) {
                Log.e(TAG, "Failed to delete ANR file at path " + file.getAbsolutePath());
            }
        }
        return error;
    }

    public static void saveAnr(Context context, ANRError error) {
        File anrFolder = getSaveDirectory(context, true);
        if (anrFolder == null) {
            Log.e(TAG, "Directory for saving ANRs can't be found, operation canceled");
            return;
        }
        File file;
        // A new UUID is drawn for as long as the generated name is already taken.
        do {
            file = new File(anrFolder, UUID.randomUUID().toString());
        } while (file.exists());

        FileOutputStream fileOutputStream = null;
        ObjectOutputStream os = null;
        try {
            // createNewFile returns false if the file appeared after the exists check; then
            // nothing is written and only a log entry records it.
            if (file.createNewFile()) {
                fileOutputStream = new FileOutputStream(file);
                os = new ObjectOutputStream(fileOutputStream);
                os.writeObject(error);
                os.close();
            } else {
                Log.e(TAG, "Failed to create file " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to save ANR", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close output stream", e);
                }
            } else if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file output stream", e);
                }
            }
        }
    }

}
