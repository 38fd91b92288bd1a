/*
 * Runs an augmented-reality camera screen whose start-up is a chain of states advanced by
 * updateApplicationStatus: app setup, Vuforia initialization on a background task, tracker
 * creation, building the GL view and overlay controls, loading tracker data on a second background
 * task, and finally starting the camera. A timer polls native load status every 50 ms, fills the
 * progress bar, fades out the splash views when loading ends and shows an error dialog if native
 * init reports an error. The static instance field lets static methods such as
 * reactOnTrackerChange and openURL reach the live activity. mShutdownLock keeps onDestroy's native
 * teardown from overlapping either background task, and onPause and onResume switch between the
 * camera-stopped and camera-running states.
 */
package com.alnolin.technic.ultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alnolin.android.sdk.legal.Language;
import com.alnolin.android.sdk.legal.LegalPresenter;
import com.alnolin.android.sdk.legal.interfaces.ICookiePolicy;
import com.alnolin.android.sdk.legal.interfaces.IPrivacyPolicy;
import com.alnolin.android.sdk.legal.interfaces.ITermsOfUse;
import com.vuforia.Vuforia;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also implements the three legal-policy callback interfaces so the activity can be handed to
 * LegalPresenter's present calls; all six callbacks are empty.
 */
public class ARActivity extends Activity implements IPrivacyPolicy, ICookiePolicy, ITermsOfUse {
    /**
     * Alias of this for anonymous listeners and runnables, where a bare this would name the inner
     * object instead of the activity.
     */
    final Context context = this;

    /**
     * Set in onCreate and never cleared in this class; static methods and the timer tasks reach
     * the activity through it, so they act on the most recently created instance.
     */
    public static ARActivity instance = null;

    private QCARSampleGLView mGlView;
    /**
     * Bit flags tested against getInitStatus(): init_all is 4|8|16 = 28, and init_error (32) is
     * tested on its own; init_uninitialized is 0, meaning no bits set.
     */
    public static int init_uninitialized = 0;
    public static int init_database = 4;
    public static int init_catalogue = 8;
    public static int init_tracking_file_exists = 16;
    public static int init_error = 32;
    public static int init_all = init_database | init_catalogue | init_tracking_file_exists;

    /**
     * Filled by storeScreenDimensions from the default display metrics and handed to the renderer
     * in updateRenderView.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Last display rotation the renderer was updated for; starting at INVALID_SCREEN_ROTATION
     * makes the first qualifying updateRenderView call rebuild the viewport.
     */
    private int mLastScreenRotation = INVALID_SCREEN_ROTATION;
    /**
     * Kept so onDestroy can cancel whichever task is still running.
     */
    private InitQCARTask mInitQCARTask;
    private LoadTrackerTask mLoadTrackerTask;
    /**
     * Polling timer that calls timer_task every 50 ms; created in initApplicationAR, replaced in
     * onResume and cancelled in onDestroy.
     */
    private Timer mTimer;
    private ARActivityRenderer mRenderer;
    /**
     * Overlay inflated from camera_overlay; its background is made transparent once the camera
     * runs so the GL view behind it shows through.
     */
    private RelativeLayout mUILayout;

    /**
     * Set after the first tracker found has played the sound, which limits playAudio to once per
     * activity instance.
     */
    private boolean _has_played_sound = false;

    /**
     * Native load state read by timer_task: getInitStatus returns the init_* bit set, the getApp*
     * calls choose which error text to show, and statusOnPreload returns a non-negative fraction
     * while preloading and a negative value once done.
     */
    private native float   getInitProgress();
    private native int     getInitStatus();
    private native String  getAppOsRequired();
    private native boolean getAppOutdated();
    private native boolean getAppRetired();
    private native float   statusOnPreload();
    /**
     * Reads the current default display size in pixels; width and height follow the current
     * orientation, so the values swap after a rotation.
     */
    private void    storeScreenDimensions()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    /**
     * Runs on the Timer thread at each 50 ms tick and gets its own TimerTask so it can cancel
     * itself. While any of the three init_all bits is missing it waits, unless the error bit is
     * set; once all three are set it ignores init_error and follows statusOnPreload. Example:
     * status 12 (4|8) gives 12 & 28 = 12, not 28, and no 32 bit, so the tick does nothing; status
     * 28 goes to the preload branch.
     */
    public void timer_task(TimerTask timer_task)
    {
        int init_status = getInitStatus();
        // True when any of the three required bits is still clear.
        if (init_all != (init_all & init_status))
        {
            if (0 != (init_error & init_status))
            {
                // Polling stops before the dialog is posted, so the error dialog is not stacked by
                // later ticks.
                timer_task.cancel();
                // Dialogs must be built on the UI thread, while this method runs on the Timer
                // thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        // Not cancelable, so the only way out is an Ok button that finishes the
                        // activity.
                        alertDialogBuilder.setTitle(context.getString(R.string.Error)).setCancelable(false);
                        // Messages go by priority: a required OS version first, then outdated,
                        // then retired, then a generic init error; the OS text is formatted with
                        // the platform name and the required version string.
                        if (!getAppOsRequired().equals(""))
                        {
                            alertDialogBuilder
                                    .setMessage(String.format(context.getString(R.string.AppRequireOSText), "Android", getAppOsRequired()))
                                    .setNegativeButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            finish();
                                        }
                                    });
                        }
                        else if (getAppOutdated())
                        {
                            alertDialogBuilder
                                    .setMessage(context.getString(R.string.AppOutdatedText))
                                    .setNegativeButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            finish();
                                        }
                                    });
                        }
                        else if (getAppRetired())
                        {
                            alertDialogBuilder
                                    .setMessage(context.getString(R.string.AppRetiredText))
                                    .setNegativeButton(context.getString(R.string.Ok),new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog,int id)
                                        {
                                            finish();
                                        }
                                    });

                        }
                        else
                        {
                            // Unknown error
                            alertDialogBuilder
                                    .setMessage(context.getString(R.string.AppInitErrorText))
                                    .setNegativeButton(context.getString(R.string.Ok),new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog,int id)
                                        {
                                            finish();
                                        }
                                    });
                        }

                        // Create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // Show it
                        alertDialog.show();
                    }
                });
            }
        }
        else
        {
            // Negative means preloading has finished; zero or above is the loaded fraction.
            // Example: 0.37 sets the bar to 37.
            float load_progress = statusOnPreload();
            if (0.0 <= load_progress)
            {
                // Looked up on each tick and null-checked before the progress is set.
                ProgressBar progress_bar = findViewById(R.id.load_progress);
                if (progress_bar != null)
                {
                    progress_bar.setProgress((int)(100.0f * load_progress));
                }
            }
            else
            {
                Log.v("ARActivity","Init done");

                // ok cancel the timer
                timer_task.cancel();

                // fade out the progress bar and background
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // One 750 ms fade from opaque to transparent is shared by both views.
                        final ProgressBar load_progress = findViewById(R.id.load_progress);
                        final ImageView background_image = findViewById(R.id.background_view);
                        AlphaAnimation alphaDown = new AlphaAnimation(1, 0);
                        alphaDown.setDuration(750);
                        load_progress.startAnimation(alphaDown);
                        background_image.startAnimation(alphaDown);
                        // Without fill-after the views would jump back to full opacity when the
                        // fade ends, so onAnimationEnd sets them GONE, which also removes them
                        // from layout.
                        alphaDown.setAnimationListener(new Animation.AnimationListener()
                        {
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            public void onAnimationEnd(Animation animation)
                            {
                                load_progress.setVisibility(View.GONE);
                                background_image.setVisibility(View.GONE);
                            }

                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });
                    }
                });
           }
        }

    }

    /**
     * Only records the instance, selects OpenGL ES 2.0 for Vuforia and enters APPSTATUS_INIT_APP;
     * the views and camera are built later by the status chain, mostly after Vuforia init finishes
     * on a background task.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // set the global instance
        instance = this;

        DebugLog.LOGD("ARActivity::onCreate");
        super.onCreate(savedInstanceState);

        // Must be set before the status change below, because InitQCARTask and the GL view both
        // read mQCARFlags.
        mQCARFlags = Vuforia.GL_20;

        // Runs initApplication synchronously and then starts InitQCARTask, so this returns before
        // Vuforia init completes.
        updateApplicationStatus(APPSTATUS_INIT_APP);
    }

    /**
     * Resumes Vuforia and native code before the camera restarts, and restarts the splash progress
     * and polling each time the activity returns to the foreground.
     */
    @Override
    protected void onResume()
    {
        DebugLog.LOGD("ARActivity::onResume");
        super.onResume();

        Vuforia.onResume();

        nativeOnResume();

        // Only a camera stopped by onPause is restarted here; during first start-up the status is
        // still in the init chain and the camera is started by APPSTATUS_INITED instead.
        if (mAppStatus == APPSTATUS_CAMERA_STOPPED)
            updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);

        // Null until initApplicationAR has built the GL view.
        if (mGlView != null)
        {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }

        // show the logo and progress
        final ProgressBar load_progress = findViewById(R.id.load_progress);
        final ImageView background_image = findViewById(R.id.background_view);
        // Progress restarts at 0; the timer below moves it again as statusOnPreload reports.
        if (load_progress != null)
        {
            load_progress.setProgress(0);
            load_progress.setVisibility(View.VISIBLE);
        }
        if (background_image != null)
        {
            background_image.setVisibility(View.VISIBLE);

            // start the animation polling
            // The previous polling timer is cancelled so that its thread ends.
            mTimer.cancel();
            mTimer = new Timer();
            // Runs immediately and then every 50 ms, about 20 polls per second, until timer_task
            // cancels it, or the next resume or onDestroy cancels the timer.
            mTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Here this is the TimerTask, so timer_task can cancel exactly this task.
                    instance.timer_task(this);
                }
            }, 0, 50);
        }
    }

    /**
     * Rebuilds the GL viewport and projection only when the display rotation differs from the last
     * one applied, and only once Vuforia is initialized and the camera is running. If those
     * conditions fail, mLastScreenRotation stays unchanged and a later call retries. Example:
     * rotating from 0 to 1 with the camera running stores new dimensions, resizes the renderer,
     * resets the projection and records 1.
     */
    public void updateRenderView()
    {
        int currentScreenRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (currentScreenRotation != mLastScreenRotation)
        {
            if (Vuforia.isInitialized() && (mAppStatus == APPSTATUS_CAMERA_RUNNING))
            {
                DebugLog.LOGD("ARActivity::updateRenderView");

                // Query display dimensions:
                storeScreenDimensions();

                // Update the viewport on the OpenGL side:
                mRenderer.updateRendering(mScreenWidth, mScreenHeight);
                // The projection is reset after the viewport change, both based on the freshly
                // stored dimensions.
                setProjectionMatrix();

                mLastScreenRotation = currentScreenRotation;
            }
        }
    }

    /**
     * Refreshes the stored dimensions; the renderer itself is only updated when updateRenderView
     * next runs.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        DebugLog.LOGD("ARActivity::onConfigurationChanged");
        super.onConfigurationChanged(config);

        storeScreenDimensions();

        // getRotation never returns INVALID_SCREEN_ROTATION, so this forces the next
        // updateRenderView to rebuild for the new dimensions.
        mLastScreenRotation = INVALID_SCREEN_ROTATION;
    }

    /**
     * Reverse of onResume: the GL view is hidden and paused and the camera stopped before Vuforia
     * and native code are paused.
     */
    @Override
    protected void onPause()
    {
        DebugLog.LOGD("ARActivity::onPause");
        super.onPause();

        if (mGlView != null)
        {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }

        // Only a running camera is stopped; pausing during the init chain leaves the status alone
        // so initialization can carry on.
        if (mAppStatus == APPSTATUS_CAMERA_RUNNING)
            updateApplicationStatus(APPSTATUS_CAMERA_STOPPED);

        Vuforia.onPause();

        nativeOnPause();
    }

    /**
     * Cancels unfinished background tasks and the polling timer, then tears native state down
     * under mShutdownLock.
     */
    @Override
    protected void onDestroy()
    {
        DebugLog.LOGD("ARActivity::onDestroy");
        super.onDestroy();

        // cancel(true) interrupts the worker and makes isCancelled true, which ends InitQCARTask's
        // init loop at its next check.
        if (mInitQCARTask != null && mInitQCARTask.getStatus() != InitQCARTask.Status.FINISHED)
        {
            mInitQCARTask.cancel(true);
            mInitQCARTask = null;
        }

        if (mLoadTrackerTask != null
                && mLoadTrackerTask.getStatus() != LoadTrackerTask.Status.FINISHED)
        {
            mLoadTrackerTask.cancel(true);
            mLoadTrackerTask = null;
        }

        if (mTimer != null)
            mTimer.cancel();
        // Both background tasks hold mShutdownLock for their whole doInBackground, so teardown
        // waits for an in-flight init or load to return. Tracker data is destroyed before the
        // tracker is deinitialized, and Vuforia.deinit comes last.
        synchronized (mShutdownLock)
        {
            deinitApplicationNative();

            destroyTrackerData();

            deinitTracker();

            Vuforia.deinit();
        }

        System.gc();
    }

    /**
     * Drives the start-up state machine: each status runs its step and, where the step is
     * synchronous, calls itself with the next status; setting the status already held does
     * nothing. The method is synchronized and the recursion re-enters the same monitor, which Java
     * allows. Chain: INIT_APP, INIT_QCAR (async), INIT_TRACKER, INIT_APP_AR, LOAD_TRACKER (async),
     * INITED, CAMERA_RUNNING; pause and resume switch between CAMERA_STOPPED and CAMERA_RUNNING.
     */
    private synchronized void updateApplicationStatus(int appStatus)
    {
        if (mAppStatus != appStatus)
        {
            // The status is stored before the step runs, so a nested call sees the new value and
            // its own no-change check works.
            mAppStatus = appStatus;

            DebugLog.LOGD("ARActivity::updateApplicationStatus " + mAppStatus);

            switch (mAppStatus)
            {
                case APPSTATUS_INIT_APP:

                    initApplication();

                    updateApplicationStatus(APPSTATUS_INIT_QCAR);
                    break;

                case APPSTATUS_INIT_QCAR:

                    // A failure to start the task is only logged; the status stays INIT_QCAR.
                    try
                    {
                        mInitQCARTask = new InitQCARTask();
                        mInitQCARTask.execute();
                    } catch (Exception e)
                    {
                        DebugLog.LOGE("Initializing QCAR SDK failed");
                    }

                    break;

                case APPSTATUS_INIT_TRACKER:

                    // initTracker must return a value above 0 for the chain to continue; otherwise
                    // the status stays INIT_TRACKER and no message is shown.
                    if (initTracker() > 0)
                        updateApplicationStatus(APPSTATUS_INIT_APP_AR);

                    break;

                case APPSTATUS_INIT_APP_AR:

                    // Reached only after Vuforia init and tracker creation have succeeded.
                    initApplicationAR();

                    updateApplicationStatus(APPSTATUS_LOAD_TRACKER);
                    break;

                case APPSTATUS_LOAD_TRACKER:
                    try
                    {
                        mLoadTrackerTask = new LoadTrackerTask();
                        mLoadTrackerTask.execute();
                    } catch (Exception e)
                    {
                        DebugLog.LOGE("Loading tracking data set failed");
                    }
                    break;

                case APPSTATUS_INITED:

                    // Hint to the virtual machine that it would be a good time to
                    // run the garbage collector:
                    System.gc();

                    // The renderer exists by now because INIT_APP_AR created it earlier in the
                    // chain; its mIsActive flag is set only after native init completes.
                    onQCARInitializedNative();

                    mRenderer.mIsActive = true;

                    updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
                    break;

                case APPSTATUS_CAMERA_STOPPED:
                    stopCamera();
                    break;

                case APPSTATUS_CAMERA_RUNNING:
                    startCamera();

                    // The overlay background is cleared so the GL camera view behind it shows
                    // through.
                    mUILayout.setBackgroundColor(Color.TRANSPARENT);

                    // Continuous autofocus is tried first; if native code rejects it, normal focus
                    // is set, and mContAutofocus records which one is in use.
                    if (!setFocusMode(FOCUS_MODE_CONTINUOUS_AUTO))
                    {
                        mContAutofocus = false;
                        setFocusMode(FOCUS_MODE_NORMAL);
                    }
                    else
                    {
                        mContAutofocus = true;
                    }

                    break;

                // APPSTATUS_UNINITED and any unknown value land here.
                default:
                    throw new RuntimeException("Invalid application state");
            }
        }
    }

    // Called from onCreate when the app has just been started
    private void initApplication()
    {
        // Native code is told the activity is not in portrait mode before anything else is set up.
        setActivityPortraitMode(false);

        // Query display dimensions
        storeScreenDimensions();

        // keep the screen on so it neither dims nor shuts off
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Static so button handlers and other static code can call them; animation numbers 1 to 5 come
     * from the five overlay buttons.
     */
    public static native void setAnimation(int animation_setting);
    public static native void playAudio();
    public static native void playAudioOrStop();
    public static native boolean isAnimationPaused();
    public static native void setAnimationPaused(boolean paused);

    /**
     * Shows the play icon while native animation is paused and the pause icon while it runs, so
     * the button offers the opposite action.
     */
    private void updatePlayPauseButton()
    {
        final ImageButton play_pause_button = findViewById(R.id.play_button);

        if (isAnimationPaused())
        {
            play_pause_button.setImageResource(R.drawable.play);
        }
        else
        {
            play_pause_button.setImageResource(R.drawable.pause);

        }
    }

    // Initialize the AR application
    private void initApplicationAR()
    {
        // Builds everything that needs Vuforia: native app init with screen size and cache path,
        // the GL view and renderer, the overlay controls with their handlers, and the first
        // polling timer.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        DebugLog.LOGI("Screensize: " + metrics.widthPixels + "x" + metrics.heightPixels);
        DebugLog.LOGI("Screendpi: " + metrics.density + " > " + metrics.densityDpi);
        DebugLog.LOGI("ScreenYdpi: " + metrics.xdpi + " > " + metrics.ydpi);
        // Diagonal in inches from pixels over dots per inch on each axis. Example: 1080x1920 at
        // 480 dpi on both axes gives 2.25 and 4.0, and sqrt(2.25² + 4.0²) ≈ 4.59.
        double screensize = Math.sqrt(
                Math.pow((double) metrics.widthPixels/metrics.xdpi, 2) +
                        Math.pow((double) metrics.heightPixels/metrics.ydpi, 2));
        DebugLog.LOGI("DisplaySize: " + screensize);

        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache dir is used instead.
        File cache_dir = getApplicationContext().getExternalCacheDir();
        if (null == cache_dir)
            cache_dir = getApplicationContext().getCacheDir();
        Log.v("CacheDir",cache_dir.getAbsolutePath());
        // Native side receives the screen size, the asset manager, the cache path, the OS release
        // string and the diagonal computed above.
        initApplicationNative(width, height, getApplicationContext().getAssets(), cache_dir.getAbsolutePath(), Build.VERSION.RELEASE, screensize);

        // use the high resolution assets on dense screens
        int height_in_pixels = ARApplication.getPixels(100, getResources());
        if (height_in_pixels > 160)
        {
            DebugLog.LOGD("Settings high res scale suffix");
            ARApplication.setScaleString("_2x",2);
        }

        // 16-bit depth buffer and no stencil; translucency follows what Vuforia reports it needs.
        int depthSize = 16;
        int stencilSize = 0;
        boolean translucent = Vuforia.requiresAlpha();

        // Initialize the GLView with proper flags
        mGlView = new QCARSampleGLView(this);
        mGlView.init(mQCARFlags, translucent, depthSize, stencilSize);

        // Setup the Renderer of the GLView
        mRenderer = new ARActivityRenderer();
        // The renderer gets a back reference to this activity before it is attached to the GL
        // view.
        mRenderer.mActivity = this;
        mGlView.setRenderer(mRenderer);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The overlay is added first and the GL view second, so bringToFront is needed to put the
        // controls back above the camera view.
        mUILayout = (RelativeLayout) inflater.inflate(R.layout.camera_overlay, null, false);
        addContentView(mUILayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mUILayout.bringToFront();

        final ProgressBar progress_bar = findViewById(R.id.load_progress);
        // Eight radii, an x and y pair for each of the four corners, all 5 px, give the progress
        // fill rounded ends.
        float[] roundedCorners = new float[]{5,5,5,5,5,5,5,5};
        ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null,null));
        pgDrawable.getPaint().setColor(Color.parseColor("#f47d20"));
        // ClipDrawable reveals the fill from the left in proportion to the bar's level, so
        // progress 45 shows just under half.
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progress_bar.setProgressDrawable(progress);
        progress_bar.setBackgroundDrawable(getResources().getDrawable(
                android.R.drawable.progress_horizontal));

        // Starts part-filled until the first poll sets the real value.
        progress_bar.setProgress(45);

        // Install fonts
        Typeface technic_font = Typeface.createFromAsset(getAssets(), "Exo2.0-ExtraBold.otf");
        // Each animation button selects its animation in native code, logs an event and then
        // refreshes the play/pause icon from the native paused state.
        final Button anim1_button = findViewById(R.id.anim1_button);
        anim1_button.setTypeface(technic_font);
        anim1_button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    setAnimation(1);
                    ARApplication.trackEvent(false,"Animation 1");

                    updatePlayPauseButton();
                }
            }
        );
        final Button anim2_button = findViewById(R.id.anim2_button);
        anim2_button.setTypeface(technic_font);
        anim2_button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    setAnimation(2);
                    ARApplication.trackEvent(false,"Animation 2");

                    updatePlayPauseButton();
                }
            }
        );

        final Button anim3_button = findViewById(R.id.anim3_button);
        anim3_button.setTypeface(technic_font);
        anim3_button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    setAnimation(3);
                    ARApplication.trackEvent(false,"Animation 3");

                    updatePlayPauseButton();
                }
            }
        );

        final Button anim4_button = findViewById(R.id.anim4_button);
        anim4_button.setTypeface(technic_font);
        anim4_button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    setAnimation(4);
                    ARApplication.trackEvent(false,"Animation 4");

                    updatePlayPauseButton();
                }
            }
        );

        final Button anim5_button = findViewById(R.id.anim5_button);
        anim5_button.setTypeface(technic_font);
        anim5_button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    setAnimation(5);
                    ARApplication.trackEvent(false,"Animation 5");

                    updatePlayPauseButton();
                }
            }
        );

        final ImageButton help_button = findViewById(R.id.help_button);
        help_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Item order fixes the indexes handled below: 0 help page, 1 privacy policy, 2
                // terms of use, 3 cookie policy.
                final CharSequence[] items = {
                    context.getString(R.string.Help),
                    context.getString(R.string.PrivacyPolicy),
                    context.getString(R.string.TermsOfUse),
                    context.getString(R.string.CookiePolicy)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ARActivity.this);
                builder.setCancelable(true);
                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item) {
                        if (0 == item)
                        {
                            ARApplication.trackEvent(false,"Help");

                            // Help opens in WebActivity with the URL under the "url" extra key,
                            // the same key openURL uses.
                            Intent intent = new Intent(ARActivity.this, WebActivity.class);

                            Bundle b = new Bundle();
                            b.putString("url", ARApplication.instance.getHelpURL());
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                        else
                            if ( 1 == item )
                            {
                                // Each legal choice builds a new presenter with a fixed language
                                // and passes the activity both to the constructor and to the
                                // present call.
                                LegalPresenter legalPresenter = new LegalPresenter (instance, Language.LEGO_enUS);
                                legalPresenter.presentPrivacyPolicy (instance);
                                ARApplication.trackEvent(false,"Privacy Policy");
                            }
                            else
                                if ( 2 == item )
                                {
                                    LegalPresenter legalPresenter = new LegalPresenter (instance, Language.LEGO_enUS);
                                    legalPresenter.presentTermsOfUseForLEGOApps (instance);
                                    ARApplication.trackEvent(false,"Terms Of Use");
                                }
                                else
                                    if ( 3 == item )
                                    {
                                        LegalPresenter legalPresenter = new LegalPresenter(instance, Language.LEGO_enUS);
                                        legalPresenter.presentCookiePolicy(instance);
                                        ARApplication.trackEvent(false,"Cookie Policy");
                                    }
                    }
                });
                // The dialog title shows the version as major.minor.minorminor from ARApplication.
                builder.setTitle("Version " + ARApplication.getVersionMajor() + "." + ARApplication.getVersionMinor() + "." + ARApplication.getVersionMinorMinor());
                AlertDialog alert = builder.create();
                alert.show();

                ARApplication.trackEvent(false,"Help Button");
                }
            }
        );


        final ImageButton play_pause_button = findViewById(R.id.play_button);
        play_pause_button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Toggles native pause, logs the action the user took, then updates the icon
                    // to match the new state.
                    if (isAnimationPaused())
                    {
                        ARApplication.trackEvent(false,"Play");
                        setAnimationPaused(false);
                    }
                    else
                    {
                        ARApplication.trackEvent(false,"Pause");
                        setAnimationPaused(true);
                    }

                    updatePlayPauseButton();
                }
            }
        );

        final ImageButton sound_button = findViewById(R.id.sound_button);
        sound_button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    // Native code decides whether this starts or stops the sound.
                    playAudioOrStop();
                }
            }
        );

        // start the animation polling
        mTimer = new Timer();
        // onResume cancels and replaces this timer, and onDestroy cancels it.
        mTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                instance.timer_task(this);
            }
        }, 0, 50);
    }
    
    /**
     * Loads lib<name>.so and reports the outcome instead of throwing: a missing library or a
     * denied load is logged and returns false, and calls to that library's native methods then
     * fail with UnsatisfiedLinkError when first used.
     */
    public static boolean loadLibrary(String nLibName)
    {
        try
        {
            System.loadLibrary(nLibName);
            DebugLog.LOGI("Native library lib" + nLibName + ".so loaded");
            return true;
        }
        catch (UnsatisfiedLinkError ule)
        {
            DebugLog.LOGE("The library lib" + nLibName + ".so could not be loaded");
        }
        catch (SecurityException se)
        {
            DebugLog.LOGE("The library lib" + nLibName + ".so was not allowed to be loaded");
        }
        
        return false;
    }
    

    /**
     * Static entry point that starts WebActivity from the current instance with the URL in the
     * "url" extra; instance must already have been set by onCreate.
     */
    public static void openURL(String url)
    {
        Intent intent = new Intent(instance, WebActivity.class);

        Bundle b = new Bundle();
        b.putString("url", url);
        intent.putExtras(b);
        instance.startActivity(intent);
    }

    // Fades the model controls out and the help button in when the tracker is lost,
    // and the other way round when a tracker is found
    public static void reactOnTrackerChange(int hasTracker)
    {
        // Any value other than 0 counts as a tracker found.
        if (hasTracker == 0)
        {
            // View animations must run on the UI thread, so both branches post their work there.
            instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    final ImageButton sound_button = instance.mUILayout.findViewById(R.id.sound_button);
                    final ImageButton play_button = instance.mUILayout.findViewById(R.id.play_button);
                    final Button anim1_button = instance.mUILayout.findViewById(R.id.anim1_button);
                    final Button anim2_button = instance.mUILayout.findViewById(R.id.anim2_button);
                    final Button anim3_button = instance.mUILayout.findViewById(R.id.anim3_button);
                    final Button anim4_button = instance.mUILayout.findViewById(R.id.anim4_button);
                    final Button anim5_button = instance.mUILayout.findViewById(R.id.anim5_button);
                    AlphaAnimation alphaDown = new AlphaAnimation(1, 0);
                    alphaDown.setDuration(750);
                    // Fill-after keeps the faded end state instead of snapping back once the 750
                    // ms fade finishes.
                    alphaDown.setFillAfter(true);
                    sound_button.startAnimation(alphaDown);
                    play_button.startAnimation(alphaDown);
                    anim1_button.startAnimation(alphaDown);
                    anim2_button.startAnimation(alphaDown);
                    anim3_button.startAnimation(alphaDown);
                    anim4_button.startAnimation(alphaDown);
                    anim5_button.startAnimation(alphaDown);

                    final ImageButton help_button = instance.mUILayout.findViewById(R.id.help_button);
                    AlphaAnimation alphaUp = new AlphaAnimation(0, 1);
                    alphaUp.setDuration(750);
                    alphaUp.setFillAfter(true);
                    help_button.startAnimation(alphaUp);
                }
            });
        }
        else
        {
            instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // play the sound the first time a tracker is found
                    if (!instance._has_played_sound)
                    {
                        instance._has_played_sound = true;
                        playAudio();
                    }

                    final ImageButton sound_button = instance.mUILayout.findViewById(R.id.sound_button);
                    final ImageButton play_button = instance.mUILayout.findViewById(R.id.play_button);
                    final Button anim1_button = instance.mUILayout.findViewById(R.id.anim1_button);
                    final Button anim2_button = instance.mUILayout.findViewById(R.id.anim2_button);
                    final Button anim3_button = instance.mUILayout.findViewById(R.id.anim3_button);
                    final Button anim4_button = instance.mUILayout.findViewById(R.id.anim4_button);
                    final Button anim5_button = instance.mUILayout.findViewById(R.id.anim5_button);
                    AlphaAnimation alphaUp = new AlphaAnimation(0, 1);
                    alphaUp.setDuration(750);
                    alphaUp.setFillAfter(true);
                    // Alpha is reset to fully opaque before each fade-in, since view alpha
                    // multiplies with the animation's alpha and an earlier lower value would dim
                    // the result.
                    sound_button.setAlpha(1.0f);
                    sound_button.startAnimation(alphaUp);
                    play_button.setAlpha(1.0f);
                    play_button.startAnimation(alphaUp);
                    anim1_button.setAlpha(1.0f);
                    anim1_button.startAnimation(alphaUp);
                    anim2_button.setAlpha(1.0f);
                    anim2_button.startAnimation(alphaUp);
                    anim3_button.setAlpha(1.0f);
                    anim3_button.startAnimation(alphaUp);
                    anim4_button.setAlpha(1.0f);
                    anim4_button.startAnimation(alphaUp);
                    anim5_button.setAlpha(1.0f);
                    anim5_button.startAnimation(alphaUp);

                    final ImageButton help_button = instance.mUILayout.findViewById(R.id.help_button);
                    AlphaAnimation alphaDown = new AlphaAnimation(1, 0);
                    alphaDown.setDuration(750);
                    alphaDown.setFillAfter(true);
                    help_button.startAnimation(alphaDown);
                }
            });
        }
    }

    /**
     * The six legal-policy callbacks are empty, so failures and dismissals of the policy screens
     * cause no action here.
     */
    @Override
    public void onPrivacyPolicyFailed ()
    {
    }

    @Override
    public void onPrivacyPolicyDismissed ()
    {
    }

    @Override
    public void onTermsOfUseFailed ()
    {
    }

    @Override
    public void onTermsOfUseDismissed ()
    {
    }

    @Override
    public void onCookiePolicyFailed ()
    {
    }



    @Override
    public void onCookiePolicyDismissed ()
    {
    }
    
    /**
     * Tracker natives used by the status chain: initTracker and loadTrackerData signal success
     * with a value above 0, and onDestroy calls destroyTrackerData before deinitTracker.
     */
    public native int initTracker();
    
    public native void deinitTracker();
    
    public native int loadTrackerData();
    
    public native void destroyTrackerData();
    
    public native void onQCARInitializedNative();
    
    private native void startCamera();
    
    private native void stopCamera();
    
    /**
     * A false result makes updateApplicationStatus fall back from continuous to normal focus.
     */
    private native boolean setFocusMode(int mode);
    
    private native boolean autofocus();
    
    private native void setProjectionMatrix();
    
    
    /**
     * Called once from initApplicationAR; the screen_dp argument receives the diagonal in inches
     * computed there.
     */
    private native boolean initApplicationNative(int screenWidth, int screenHeight, AssetManager assetManager, String strCacheDir, String android_version, double screen_dp);
    
    private static native void setAlternativeModel(int num);
    
    private static native String getThumbnailsURL(int num);

    private static native int getThumbnailWidth(int num);
    
    private native void deinitApplicationNative();

    private static native int getTrackerAlternativeCount();
    
    public native void nativeOnPause();
    
    public native void nativeOnResume();

    private native void setActivityPortraitMode(boolean isPortrait);
    
    private native void switchDatasetAsap();
    
    private native void reactOnSingleTap();
    
    /**
     * Start-up states in chain order; the switch matches them by value, and UNINITED has no case,
     * so passing it throws.
     */
    private final static int APPSTATUS_UNINITED = -1;
    
    private final static int APPSTATUS_INIT_APP = 0;
    
    private final static int APPSTATUS_INIT_QCAR = 1;
    
    private final static int APPSTATUS_INIT_TRACKER = 2;
    
    private final static int APPSTATUS_INIT_APP_AR = 3;
    
    private final static int APPSTATUS_LOAD_TRACKER = 4;
    
    private final static int APPSTATUS_INITED = 5;
    
    private final static int APPSTATUS_CAMERA_STOPPED = 6;
    
    private final static int APPSTATUS_CAMERA_RUNNING = 7;

    /**
     * Starts as UNINITED so the first updateApplicationStatus(APPSTATUS_INIT_APP) counts as a
     * change and runs.
     */
    private int mAppStatus = APPSTATUS_UNINITED;

    /**
     * Held by both background tasks and by onDestroy's teardown, so native init, data loading and
     * deinit do not run at the same time.
     */
    private Object mShutdownLock = new Object();

    /**
     * Set to Vuforia.GL_20 in onCreate and used for both the Vuforia init parameters and the GL
     * view.
     */
    private int mQCARFlags = 0;

    /**
     * True when continuous autofocus was accepted at camera start.
     */
    private boolean mContAutofocus = false;

    /**
     * The starting value of mLastScreenRotation, meaning no rotation has been applied yet.
     */
    private final static int INVALID_SCREEN_ROTATION = -1;

    /**
     * Mode codes passed to the native setFocusMode.
     */
    private final static int FOCUS_MODE_NORMAL = 0;

    private final static int FOCUS_MODE_CONTINUOUS_AUTO = 1;
    
    /**
     * Names passed to System.loadLibrary, which maps them to libVuforia.so and liblcar.so on
     * Android.
     */
    private static final String NATIVE_LIB_QCAR = "Vuforia";
    
    private static final String NATIVE_LIB_LCAR = "lcar";

    /**
     * Runs when the class is initialized, before any of its native methods can be called, so both
     * libraries are loaded first.
     */
    static
    {
        loadLibrary(NATIVE_LIB_QCAR);
        loadLibrary(NATIVE_LIB_LCAR);
    }
    
    /**
     * Runs Vuforia's stepwise init off the UI thread and advances the status on success; on
     * failure it shows a dialog whose Close button exits the process.
     */
    private class InitQCARTask extends AsyncTask<Void, Integer, Boolean>
    {
        // Initialize with invalid value:
        private int mProgressValue = -1;
        
        
        /**
         * Holds mShutdownLock for the whole init so onDestroy's deinit waits. Example: init
         * returning 30, 70 and then 100 ends the loop with true; a return of -2 ends it at once
         * with false.
         */
        protected Boolean doInBackground(Void... params)
        {
            // Prevent the onDestroy() method to overlap with initialization:
            synchronized (mShutdownLock)
            {
                // Init parameters must be set before the first Vuforia.init call.
                Vuforia.setInitParameters(ARActivity.this, mQCARFlags, ARApplication.getVuforiaKey());
                
                do
                {
                    // Vuforia.init() blocks until an initialization step is
                    // complete, then it proceeds to the next step and reports
                    // progress in percents (0 ... 100%)
                    // A negative return value indicates an error.
                    // Initialization is done when progress has reached 100%.
                    mProgressValue = Vuforia.init();
                    
                    // Publish the progress value:
                    publishProgress(mProgressValue);
                }
                while (!isCancelled() && mProgressValue >= 0
                    && mProgressValue < 100);
                
                // Above zero counts as success, so 100 gives true and any negative code gives
                // false; after cancel(true) AsyncTask calls onCancelled instead of onPostExecute,
                // so the value is then unused.
                return (mProgressValue > 0);
            }
        }
        
        
        protected void onProgressUpdate(Integer... values)
        {
        }
        
        
        /**
         * Runs on the UI thread, so the status change and the dialog both happen there.
         */
        protected void onPostExecute(Boolean result)
        {
            // Done initializing Vuforia, proceed to next application
            // initialization status:
            
            if (result)
            {
                DebugLog.LOGD("InitQCARTask::onPostExecute: QCAR initialization" + " successful");
                
                updateApplicationStatus(APPSTATUS_INIT_TRACKER);
            }
            else
            {
                // Close exits the whole process with status 1 rather than finishing the activity.
                AlertDialog dialogError = new AlertDialog.Builder(ARActivity.this).create();
                dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            System.exit(1);
                        }
                    });
                
                String logMessage;
                
                // NOTE: Check if initialization failed because the device is
                // not supported (-2). At this point the user should be informed
                // with a message.
                if (mProgressValue == -2)
                {
                    logMessage = "Failed to initialize QCAR because this "
                        + "device is not supported.";
                }
                else
                {
                    logMessage = "Failed to initialize QCAR.";
                }
                
                DebugLog.LOGE("InitQCARTask::onPostExecute: " + logMessage
                    + " Exiting.");
                
                // Fatal error while initializing QCAR, show a message
                // and terminate the application
                dialogError.setMessage(logMessage);
                dialogError.show();
            }
        }
        
    }

    // An async task to load the tracker data asynchronously.
    private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Loads the tracker data set while holding mShutdownLock; a native result above 0 counts
         * as success.
         */
        protected Boolean doInBackground(Void... params)
        {
            // Prevent the onDestroy() method to overlap:
            synchronized (mShutdownLock)
            {
                // Load the tracker data set:
                return (loadTrackerData() > 0);
            }
        }
        
        
        /**
         * On success enters APPSTATUS_INITED, which goes on to start the camera; on failure shows
         * a dialog whose Close button exits the process with status 1.
         */
        protected void onPostExecute(Boolean result)
        {
            DebugLog.LOGD("LoadTrackerTask::onPostExecute: execution "
                + (result ? "successful" : "failed"));
            
            if (result)
            {
                // Done loading the tracker, update application status,
                // indicating data has been loaded:
                updateApplicationStatus(APPSTATUS_INITED);
            }
            else
            {
                // Create dialog box for display error:
                AlertDialog dialogError = new AlertDialog.Builder(
                    ARActivity.this).create();
                dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Exiting application:
                            System.exit(1);
                        }
                    });
                
                dialogError.setMessage("Failed to load tracker data.");
                dialogError.show();
            }
        }
    }
}
