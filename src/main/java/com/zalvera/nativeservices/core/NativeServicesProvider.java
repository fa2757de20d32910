/*
 * A ContentProvider that acts as the library's startup hook and as a read-only source for shared
 * files. Android creates providers before Application.onCreate, so onCreate loads init classes
 * named in asset config files, registers the lifecycle listener that CoreUtils depends on, and
 * deletes leftover share files. openFile maps URIs under /shared/ to those internal files, and
 * getType guesses their MIME type. The insert, update, delete and query methods do nothing.
 */
package com.zalvera.nativeservices.core;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

public class NativeServicesProvider extends ContentProvider
{
    /**
     * Marks the app-internal files this provider serves, and every file carrying it is deleted at
     * process start.
     */
    public static final String CONTENT_FILE_PREFIX = "share.clip.";
    /**
     * Paths must start with this. For example, a URI with the path /shared/photo.png yields the
     * name "photo.png".
     */
    public static final String CONTENT_SUBFOLDER = "/shared/";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    /**
     * Returns null outside /shared/ or when nothing follows it. The extension comes from the whole
     * URI string, so "photo.png" maps through MimeTypeMap to image/png. A file with no extension
     * gets octet-stream, and an extension MimeTypeMap doesn't know gives null.
     */
    @Override
    public String getType(Uri uri)
    {
        if (TextUtils.isEmpty(getFileNameForUri(uri)))
        {
            return null;
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (!TextUtils.isEmpty(extension))
        {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        Context context = getContext();

        // Without a context, no initialization happens and the provider reports failure.
        if (context == null)
        {
            return false;
        }

        // runInitializations also registers the lifecycle listener, so if the context is not an
        // Application, CoreUtils never sees Unity as active.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof Application)
        {
            runInitializations((Application)applicationContext);
        }

        // fileList names the files in internal storage, so shared files from a previous process
        // never outlive a restart.
        for (String file : applicationContext.fileList())
        {
            if (file.startsWith(CONTENT_FILE_PREFIX))
            {
                getContext().deleteFile(file);
            }
        }

        return true;
    }

    /**
     * Returns null for URIs outside /shared/.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        String fileName = getFileNameForUri(uri);
        if (TextUtils.isEmpty(fileName))
        {
            return null;
        }

        // The stored name is the prefix plus the hex String.hashCode of the requested name.
        // For example, "a" hashes to 97 and gives "share.clip.61". Writers must use the same
        // mapping, and names with equal hashes share one file. The mode is ignored. The stream is
        // closed once its descriptor is duplicated.
        try (FileInputStream input = getContext().openFileInput(CONTENT_FILE_PREFIX + Integer.toHexString(fileName.hashCode())))
        {
            return ParcelFileDescriptor.dup(input.getFD());
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Failed to open file for " + uri, e);
            if (e instanceof FileNotFoundException)
            {
                throw (FileNotFoundException)e;
            }

            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    /**
     * Returns the text after /shared/, which is empty for "/shared/" itself, or null for an empty
     * or other path.
     */
    private String getFileNameForUri(Uri uri)
    {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        if (path.startsWith(CONTENT_SUBFOLDER))
        {
            return path.substring(CONTENT_SUBFOLDER.length());
        }

        return null;
    }

    /**
     * Scans assets/native_configs for .properties files, and each "init" key names a class to
     * create. The new object gets onInitialized if it is an ApplicationInitListener and is
     * registered if it implements lifecycle callbacks. A failing class is logged and skipped,
     * while an IOException stops the scan.
     */
    private void runInitializations(Application application)
    {
        final String CONFIG_DIR = "native_configs";
        final String CONFIG_INIT_KEY = "init";

        InputStream stream = null;

        try
        {
            String[] configs = application.getAssets().list(CONFIG_DIR);
            if (configs == null)
            {
                return;
            }

            for (String config : configs)
            {
                if (config.endsWith(".properties"))
                {
                    stream = application.getAssets().open(CONFIG_DIR + "/" + config);

                    PropertyResourceBundle bundle = new PropertyResourceBundle(stream);
                    if (bundle.containsKey(CONFIG_INIT_KEY))
                    {
                        String initializationClassName = bundle.getString(CONFIG_INIT_KEY);
                        if (!TextUtils.isEmpty(initializationClassName))
                        {
                            try
                            {
                                Class initializationClass = CoreUtils.getJavaClass(initializationClassName);
                                if (initializationClass != null)
                                {
                                    // newInstance needs an accessible no-argument constructor, and
                                    // a failure lands in the catch below.
                                    Object listener = initializationClass.newInstance();
                                    if (listener instanceof ApplicationInitListener)
                                    {
                                        ((ApplicationInitListener) listener).onInitialized(application);
                                    }

                                    if (listener instanceof Application.ActivityLifecycleCallbacks)
                                    {
                                        application.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) listener);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "Failed to instantiate initialization class " + initializationClassName, e);
                            }
                        }
                    }

                    // Each stream is closed after reading, and the finally block covers the last
                    // one opened when an exception cuts the loop short.
                    stream.close();
                }
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to list native configs", e);
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Failed to close assets stream", e);
                }
            }
        }

        // Registered after the init classes, and also when the config scan failed.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }

    private static final String TAG = "NativeServicesProvider";
}
