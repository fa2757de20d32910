/*
 * Routes actions and messages from any thread to Unity's thread, holding them in two queues while
 * Unity is paused or no handler exists yet. registerUnityMessageListener captures a Handler for
 * the calling thread and sets the listener. A resume from the lifecycle listener and the
 * registration itself both lead to pollQueue, which drains queued messages on the handler thread
 * and reposts queued runnables. Unity-activity detection and class loading by name are also
 * provided.
 */
package com.zalvera.nativeservices.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public final class CoreUtils
{
    /**
     * Uses this class's own loader and returns null instead of throwing when the class is not
     * found.
     */
    public static Class getJavaClass(String className)
    {
        try
        {
            return CoreUtils.class.getClassLoader().loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, "Failed to load class '" + className + "'. Not found", e);
        }

        return null;
    }

    @Deprecated
    public static boolean isLaunchActivity(Activity activity)
    {
        return isUnityActivity(activity);
    }

    public static boolean isUnityActive()
    {
        return ActivityLifecycleListener.getUnityActive();
    }

    /**
     * Identity with UnityPlayer.currentActivity is used once that is set. Before then, the
     * activity's manifest meta-data boolean "unityplayer.UnityActivity" decides, and a missing
     * entry or lookup failure gives false.
     */
    public static boolean isUnityActivity(Activity activity)
    {
        if (UnityPlayer.currentActivity != null)
        {
            return activity == UnityPlayer.currentActivity;
        }

        try
        {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            boolean result = (info.metaData != null && info.metaData.getBoolean("unityplayer.UnityActivity"));
            Log.d(TAG, "Unity activity detection by meta tag " + result);
            return result;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Failed to get info about Unity activity", e);
            return false;
        }
    }

    /**
     * A null action is ignored. Otherwise invoke runs on Unity's thread, queued until Unity is
     * active if needed.
     */
    public static void performUnityAction(UnityAction action)
    {
        if (action == null)
        {
            return;
        }

        runOnUnityThread(new Runnable()
        {
            @Override
            public void run()
            {
                action.invoke();
            }
        });
    }

    /**
     * The arguments object is captured as is and passed to the action when it finally runs.
     */
    public static void performUnityAction(UnityAction action, JSONObject arguments)
    {
        if (action == null)
        {
            return;
        }

        runOnUnityThread(new Runnable()
        {
            @Override
            public void run()
            {
                action.invoke(arguments);
            }
        });
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on Unity's
     * thread. Only the first call creates the handler, and later calls just replace the listener.
     * pollQueue then delivers anything queued before registration.
     */
    public static void registerUnityMessageListener(UnityMessageListener listener)
    {
        unityMessageListener = listener;
        if (unityMainThreadHandler == null)
        {
            unityMainThreadHandler = new Handler();
        }

        pollQueue();
    }

    public static void runOnUnityThread(Runnable runnable)
    {
        if (runnable == null)
        {
            return;
        }

        // Until a handler exists and Unity is resumed, work is queued. pollQueue replays it in
        // FIFO order, and is called again in case Unity resumed and drained the queue meanwhile.
        if (unityMainThreadHandler == null || !isUnityActive())
        {
            unityRunnableQueue.offer(runnable);
            pollQueue();
        }
        else
        {
            unityMainThreadHandler.post(runnable);
        }
    }

    /**
     * Even a posted message checks again when it runs, and if the listener is gone or Unity paused
     * meanwhile, it is queued for the next pollQueue.
     */
    public static void sendUnityMessage(String name, String payload)
    {
        if (unityMainThreadHandler == null || !isUnityActive())
        {
            unityMessageQueue.offer(new Pair<String, String>(name, payload));
            pollQueue();
        }
        else
        {
            unityMainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (unityMessageListener != null && isUnityActive())
                    {
                        // Only on this direct path is a null payload replaced with an empty
                        // string.
                        unityMessageListener.OnMessage(name, payload != null ? payload : "");
                    }
                    else
                    {
                        unityMessageQueue.offer(new Pair<>(name, payload));
                    }
                }
            });
        }
    }

    /**
     * Called by the lifecycle listener each time the Unity activity resumes.
     */
    static void unityResumed()
    {
        pollQueue();
    }

    public static void waitForActiveUnity()
    {
        ActivityLifecycleListener.waitForActiveUnity();
    }

    /**
     * Does nothing until a handler exists and Unity is active. The message drain is posted so the
     * listener runs on the handler thread. Queued runnables are then reposted from the caller's
     * thread in FIFO order, behind that drain.
     */
    private static void pollQueue()
    {
        if (unityMainThreadHandler == null || !isUnityActive())
        {
            return;
        }

        unityMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // If Unity paused between posting and running, messages stay queued until the next
                // resume.
                if (unityMessageListener == null || !isUnityActive())
                {
                    return;
                }

                while (true)
                {
                    Pair<String, String> pair = unityMessageQueue.poll();
                    if (pair == null)
                    {
                        break;
                    }

                    unityMessageListener.OnMessage(pair.first, pair.second);
                }
            }
        });

        // A runnable offered concurrently may be reposted here or picked up by a later poll, but
        // it is not lost.
        while (true)
        {
            Runnable runnable = unityRunnableQueue.poll();
            if (runnable == null)
            {
                break;
            }

            unityMainThreadHandler.post(runnable);
        }
    }

    private static Handler unityMainThreadHandler;
    private static UnityMessageListener unityMessageListener;
    private static final Queue<Pair<String, String>> unityMessageQueue = new ConcurrentLinkedQueue<>();
    private static Queue<Runnable> unityRunnableQueue = new ConcurrentLinkedQueue<>();

    private static final String TAG = "CoreUtils";

    private CoreUtils()
    {
        throw new UnsupportedOperationException("Only static usage");
    }
}
