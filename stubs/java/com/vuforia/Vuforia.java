/*
 * Stand-in for the Vuforia AR SDK (camera and tracking on the device), which is not rebuilt here.
 * It holds just the members the app calls: init runs through its steps without a camera, and no
 * license key is checked or made.
 */
package com.vuforia;

import android.app.Activity;
import android.util.Log;

public class Vuforia
{
    /** Init flag asking for an OpenGL ES 2.0 context. */
    public static final int GL_20 = 1;

    private static final String LOGTAG = "Vuforia";

    /** Progress reported by each init step, in percent. */
    private static final int INIT_STEP = 25;

    private static Activity sActivity = null;
    private static int sProgress = 0;

    public static void setInitParameters(Activity activity, int flags, String key)
    {
        sActivity = activity;
        sProgress = 0;
        Log.d(LOGTAG, "setInitParameters flags " + flags);
    }

    /**
     * Runs one init step and returns the progress so far (0 to 100), or -1 when no init
     * parameters were set.
     */
    public static int init()
    {
        if (sActivity == null)
        {
            return -1;
        }
        // Each call adds a fixed 25, so calls return 25, 50, 75 and then 100 from then on. In the
        // real engine, progress follows its actual loading.
        sProgress = Math.min(100, sProgress + INIT_STEP);
        return sProgress;
    }

    public static boolean isInitialized()
    {
        return sProgress >= 100;
    }

    public static void deinit()
    {
        sActivity = null;
        sProgress = 0;
        Log.d(LOGTAG, "deinit");
    }

    public static void onResume()
    {
        Log.d(LOGTAG, "onResume");
    }

    public static void onPause()
    {
        Log.d(LOGTAG, "onPause");
    }

    public static void onSurfaceCreated()
    {
        Log.d(LOGTAG, "onSurfaceCreated");
    }

    public static void onSurfaceChanged(int width, int height)
    {
        Log.d(LOGTAG, "onSurfaceChanged " + width + "x" + height);
    }

    /** The camera image is drawn by the renderer itself, so no translucent surface is needed. */
    public static boolean requiresAlpha()
    {
        return false;
    }
}
