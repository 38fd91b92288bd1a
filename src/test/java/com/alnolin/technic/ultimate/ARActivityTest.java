/*
 * Runs ARActivity under Robolectric against the stub Vuforia, Flurry and legal SDKs, and checks it
 * through their log lines, its views and the dialogs and intents it produces. The static helpers
 * are shared with the other test classes: launch builds the activity and polls with waitFor until
 * the loading overlay has faded, while logs and count read ShadowLog by tag. writeCatalogue is
 * always called before the activity is built. Renderer tests call onDrawFrame and the surface
 * callbacks by hand with null GL arguments.
 */
package com.alnolin.technic.ultimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.vuforia.Vuforia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ARActivityTest
{
    /** Lets the main looper and the app's own threads run until cond holds, for 10 s at most. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException
    {
        // Each round runs the main-looper tasks that fall due within 50 ms of Robolectric's paused
        // clock, then sleeps 20 ms of real time so background threads can progress. 500 rounds of
        // 20 ms make the 10 s, and the final assert fails the test instead of letting it hang.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    static List<String> logs(String tag)
    {
        // Only the message text is kept, in logging order, so tests can compare exact strings or
        // sequences.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static ProgressBar loadBar(ARActivity activity)
    {
        return activity.findViewById(R.id.load_progress);
    }

    /** Launches ARActivity and waits for a running camera with the load bar faded out. */
    static ActivityController<ARActivity> launch() throws InterruptedException
    {
        ActivityController<ARActivity> controller = Robolectric.buildActivity(ARActivity.class).setup();
        ARActivity activity = controller.get();
        // The null check covers polls before the layout holding the bar exists. The overlay's
        // ColorDrawable background is part of the expected end state, and
        // launchRunsInitChainToCamera checks that it is transparent.
        waitFor(() -> loadBar(activity) != null && loadBar(activity).getVisibility() == View.GONE
                && ((View) loadBar(activity).getParent()).getBackground() instanceof ColorDrawable);
        return controller;
    }

    /** Writes the engine's catalogue into the cache dir that the app hands the engine. */
    static void writeCatalogue(String text) throws Exception
    {
        // Context.getExternalCacheDir returns null when external storage is unavailable, hence the
        // fallback to the internal cache dir. Each call overwrites the file.
        File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
        if (dir == null)
            dir = RuntimeEnvironment.getApplication().getCacheDir();
        Files.writeString(new File(dir, "catalogue").toPath(), text);
    }

    static GLSurfaceView glView(ARActivity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content frame are searched, and the first QCARSampleGLView
        // found is returned.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof QCARSampleGLView)
                return (GLSurfaceView) content.getChildAt(i);
        throw new AssertionError("no GL view");
    }

    static ARActivityRenderer renderer(ARActivity activity)
    {
        // Reads GLSurfaceView's private mRenderer by reflection, as the view has no public getter.
        // The generic result is cast to ARActivityRenderer, so a renderer of another type throws
        // ClassCastException.
        return ReflectionHelpers.getField(glView(activity), "mRenderer");
    }

    static int count(String tag, String msg)
    {
        // Matches by prefix, so an entry that merely begins with msg is counted too.
        return (int) logs(tag).stream().filter(m -> m.startsWith(msg)).count();
    }

    static int imageRes(ARActivity activity, int id)
    {
        // Gives the drawable resource the button's image was created from, so icon swaps can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The alpha a view's fade animation ends at. */
    static float endAlpha(ARActivity activity, int id)
    {
        // Throws NullPointerException if the view has no animation set.
        Animation animation = activity.findViewById(id).getAnimation();
        Transformation transformation = new Transformation();
        // Starting at 0 and sampling at the duration evaluates the animation at its end: a fade
        // from 1 to 0 returns 0.
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration(), transformation);
        return transformation.getAlpha();
    }

    static WebView findWebView(View view)
    {
        // Depth-first search that returns the first WebView found, or null when the tree holds
        // none.
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static AlertDialog newAlertDialog(AlertDialog previous) throws InterruptedException
    {
        // getLatestAlertDialog keeps returning the last dialog shown, so passing the one already
        // seen makes the wait need a newer dialog; null accepts any dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launchRunsInitChainToCamera() throws Exception
    {
        // The package's launcher intent must resolve to ARActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alnolin.technic.ultimate");
        assertEquals(ARActivity.class.getName(), launcher.getComponent().getClassName());
        ARActivity activity = launch().get();

        assertTrue(logs("FlurryAgent").contains("init YOUR_FLURRY_API_KEY"));
        // The status is the last space-separated token of each updateApplicationStatus line; the
        // expected order runs 0 to 5 and then 7, skipping 6.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "7"), logs("QCAR").stream()
                .filter(m -> m.startsWith("ARActivity::updateApplicationStatus "))
                .map(m -> m.substring(m.lastIndexOf(' ') + 1)).collect(Collectors.toList()));
        assertTrue(Vuforia.isInitialized());
        List<String> engine = logs("lcar");
        assertTrue(engine.contains("startCamera"));
        assertTrue(engine.contains("setFocusMode 1"));
        assertTrue(engine.contains("preload 0.45"));
        // At default density no setScaleString call is expected, unlike in
        // denseScreenGetsHighResSuffix.
        assertFalse(engine.stream().anyMatch(m -> m.startsWith("setScaleString")));

        View overlay = (View) loadBar(activity).getParent();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) overlay.getBackground()).getColor());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay must be the content frame's last child, so it is drawn above the GL view.
        assertEquals(overlay, content.getChildAt(content.getChildCount() - 1));
        assertTrue(renderer(activity).mIsActive);
        assertEquals(100, loadBar(activity).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.background_view).getVisibility());
    }

    @Test
    public void initErrorShowsRequiredOsAndOkEndsActivity() throws Exception
    {
        // An os_required this high cannot be met, and the test expects a blocking, non-cancelable
        // error dialog for it.
        writeCatalogue("os_required=99\n");
        ARActivity activity = Robolectric.buildActivity(ARActivity.class).setup().get();
        AlertDialog dialog = newAlertDialog(null);

        assertEquals("Error", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Android 99"));
        assertFalse(shadowOf(dialog).isCancelable());
        // Cancel is disabled, so the test closes the dialog with the negative button and expects
        // the activity to finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // polling has stopped: no second dialog comes
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void initErrorsShowTheirTextsInOrder() throws Exception
    {
        // The cases rank the errors. With os_required 99 its text wins over outdated and retired.
        // With 4.4, which is expected to be met, outdated wins because min_version 1.0.1 exceeds
        // the version 1.0.0 that the help menu shows. With min_version 1.0.0 only retired remains.
        // The last line has no '=' and is expected to give the generic start failure.
        String[][] cases = {
                {"retired=true\nmin_version=1.0.1\nos_required=99\n", "Android 99"},
                {"retired=true\nmin_version=1.0.1\nos_required=4.4\n", "outdated"},
                {"retired=true\nmin_version=1.0.0\n", "retired"},
                {"help_url https://example.org\n", "could not be started"},
        };
        AlertDialog dialog = null;
        for (String[] c : cases)
        {
            writeCatalogue(c[0]);
            ARActivity activity = Robolectric.buildActivity(ARActivity.class).setup().get();
            dialog = newAlertDialog(dialog);
            assertTrue(c[0], shadowOf(dialog).getMessage().toString().contains(c[1]));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // One shown dialog per case proves that no activity showed a second dialog after its
        // negative button was pressed.
        assertEquals(cases.length, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void animationButtonsPlayTheirAnimation() throws Exception
    {
        ARActivity activity = launch().get();
        int[] buttons = {R.id.anim1_button, R.id.anim2_button, R.id.anim3_button, R.id.anim4_button, R.id.anim5_button};
        // Each round first presses play to pause and expects the play icon. Picking animation n
        // must then send setAnimation n, log it, and resume playback with the pause icon back.
        for (int n = 1; n <= 5; n++)
        {
            activity.findViewById(R.id.play_button).performClick();
            assertEquals(R.drawable.play, imageRes(activity, R.id.play_button));
            activity.findViewById(buttons[n - 1]).performClick();
            assertEquals("setAnimation " + n, logs("lcar").get(logs("lcar").size() - 1));
            assertTrue(logs("FlurryAgent").contains("logEvent Animation " + n + " {}"));
            assertEquals(R.drawable.pause, imageRes(activity, R.id.play_button));
        }
    }

    @Test
    public void playButtonTogglesPause() throws Exception
    {
        ARActivity activity = launch().get();
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(logs("lcar").contains("setAnimationPaused 1"));
        assertTrue(logs("FlurryAgent").contains("logEvent Pause {}"));
        assertEquals(R.drawable.play, imageRes(activity, R.id.play_button));

        activity.findViewById(R.id.play_button).performClick();
        assertTrue(logs("lcar").contains("setAnimationPaused 0"));
        assertTrue(logs("FlurryAgent").contains("logEvent Play {}"));
        assertEquals(R.drawable.pause, imageRes(activity, R.id.play_button));
    }

    @Test
    public void soundButtonStartsAndStopsAudio() throws Exception
    {
        ARActivity activity = launch().get();
        // The sound button toggles, so two presses must leave playAudio followed by stopAudio as
        // the newest engine entries.
        activity.findViewById(R.id.sound_button).performClick();
        activity.findViewById(R.id.sound_button).performClick();
        List<String> engine = logs("lcar");
        assertEquals(Arrays.asList("playAudio", "stopAudio"), engine.subList(engine.size() - 2, engine.size()));
    }

    @Test
    public void helpMenuOpensHelpAndLegalPages() throws Exception
    {
        // The catalogue's help_url is expected to reach WebActivity as its url extra when the
        // first menu item is picked.
        writeCatalogue("help_url=https://example.org/help\n");
        ARActivity activity = launch().get();
        activity.findViewById(R.id.help_button).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0.0", shadowOf(menu).getTitle());
        assertArrayEquals(new CharSequence[] {"Help", "Privacy Policy", "Terms of Use", "Cookie Policy"},
                shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.org/help", started.getStringExtra("url"));

        String[] pages = {"privacy-policy", "terms-of-use", "cookie-policy"};
        // Items 1 to 3 go through LegalPresenter, which shows each page in a plain Dialog holding
        // a WebView. The test therefore searches the latest dialog for the WebView, and dismissing
        // the dialog must log the page as dismissed.
        for (int item = 1; item <= 3; item++)
        {
            activity.findViewById(R.id.help_button).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            Dialog page = ShadowDialog.getLatestDialog();
            assertEquals("https://legal.example.com/en-us/" + pages[item - 1],
                    shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl());
            page.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(logs("LegalPresenter").contains(pages[item - 1] + " dismissed"));
        }
        assertTrue(logs("FlurryAgent").containsAll(Arrays.asList("logEvent Help Button {}", "logEvent Help {}",
                "logEvent Privacy Policy {}", "logEvent Terms Of Use {}", "logEvent Cookie Policy {}")));
    }

    @Test
    public void legalPageThatFailsReportsFailed() throws Exception
    {
        ARActivity activity = launch().get();
        activity.findViewById(R.id.help_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = findWebView(page.getWindow().getDecorView());
        // Item 2 is Terms of Use. The test calls the WebViewClient's error callback by hand with
        // the loaded address, and the presenter is then expected to close the dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(page.isShowing());
        // The log must hold only the failed entry: once the error flag is set, the dismiss
        // listener reports failed instead of dismissed.
        assertEquals(Arrays.asList("terms-of-use failed"), logs("LegalPresenter"));
    }

    @Test
    public void trackerLostAndFoundFadeControls() throws Exception
    {
        ARActivity activity = launch().get();
        // reactOnTrackerChange is static, and its view changes only land once the main looper is
        // idled. Lost (0) is expected to fade the animation and sound controls out and the help
        // button in, without starting audio.
        ARActivity.reactOnTrackerChange(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, endAlpha(activity, R.id.anim2_button), 0f);
        assertEquals(0f, endAlpha(activity, R.id.sound_button), 0f);
        assertEquals(1f, endAlpha(activity, R.id.help_button), 0f);
        assertEquals(0, count("lcar", "playAudio"));

        // Found arrives twice in a row: the fades must stay the same and playAudio must still be
        // counted once, so a repeated found must not restart the sound.
        for (int found = 0; found < 2; found++)
        {
            ARActivity.reactOnTrackerChange(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1f, endAlpha(activity, R.id.anim2_button), 0f);
            assertEquals(1f, endAlpha(activity, R.id.play_button), 0f);
            assertEquals(0f, endAlpha(activity, R.id.help_button), 0f);
            assertEquals(1, count("lcar", "playAudio"));
        }
    }

    @Test
    public void openUrlShowsPageInWebActivity() throws Exception
    {
        ARActivity activity = launch().get();
        // openURL is static; the test expects it to start WebActivity from the running activity
        // with the address as the url extra.
        ARActivity.openURL("https://example.org/model");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.org/model", started.getStringExtra("url"));
    }

    @Test
    public void pauseStopsCameraAndResumeRestartsIt() throws Exception
    {
        ActivityController<ARActivity> controller = launch();
        ARActivity activity = controller.get();
        controller.pause();
        assertEquals(1, count("lcar", "stopCamera"));
        assertEquals(View.INVISIBLE, glView(activity).getVisibility());

        // Resuming must start the camera a second time and reset the loading state: the bar back
        // at 0 and visible, and the background view shown again.
        controller.resume();
        assertEquals(2, count("lcar", "startCamera"));
        assertEquals(View.VISIBLE, glView(activity).getVisibility());
        assertEquals(0, loadBar(activity).getProgress());
        assertEquals(View.VISIBLE, loadBar(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background_view).getVisibility());
        // Waiting for the bar to fade again lets the restart finish inside the test.
        waitFor(() -> loadBar(activity).getVisibility() == View.GONE);
    }

    @Test
    public void rotationRebuildsViewportOnce() throws Exception
    {
        ActivityController<ARActivity> controller = launch();
        ARActivityRenderer renderer = renderer(controller.get());
        // The frame drawn before rotating sets the baseline count of updateRendering.
        renderer.onDrawFrame(null);
        int builds = count("lcar", "updateRendering");

        // Switching to landscape must cause exactly one rebuild over two further frames. Its
        // updateRendering line, with the new size, comes fourth-last in the engine log, just ahead
        // of setProjectionMatrix.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(logs("QCAR").contains("ARActivity::onConfigurationChanged"));
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertEquals(builds + 1, count("lcar", "updateRendering"));
        List<String> engine = logs("lcar");
        assertTrue(engine.get(engine.size() - 4).matches("updateRendering \\d+x\\d+"));
        assertTrue(engine.get(engine.size() - 3).startsWith("setProjectionMatrix"));
    }

    @Test
    public void viewportWaitsForRunningCamera() throws Exception
    {
        ActivityController<ARActivity> controller = launch();
        ARActivityRenderer renderer = renderer(controller.get());
        controller.pause();
        // While the camera is stopped a frame must not build the viewport; after resume, one build
        // is expected across two frames.
        renderer.onDrawFrame(null);
        assertEquals(0, count("lcar", "updateRendering"));

        controller.resume();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertEquals(1, count("lcar", "updateRendering"));
        waitFor(() -> loadBar(controller.get()).getVisibility() == View.GONE);
    }

    @Test
    public void rendererPassesSurfaceAndSkipsFramesUntilActive() throws Exception
    {
        ARActivityRenderer renderer = renderer(launch().get());
        // The surface callbacks must pass the size to both the engine and Vuforia.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        assertTrue(logs("lcar").containsAll(Arrays.asList("initRendering", "updateRendering 640x360")));
        assertTrue(logs("Vuforia").containsAll(Arrays.asList("onSurfaceCreated", "onSurfaceChanged 640x360")));

        renderer.mIsActive = false;
        renderer.onDrawFrame(null);
        assertEquals(0, count("lcar", "renderFrame"));
        renderer.mIsActive = true;
        renderer.onDrawFrame(null);
        assertEquals(1, count("lcar", "renderFrame"));
        // Two builds are expected in all: the 640x360 one from onSurfaceChanged and one more from
        // the frames.
        assertEquals(2, count("lcar", "updateRendering"));
    }

    @Test
    public void destroyCancelsTasksAndTearsDownInOrder() throws Exception
    {
        // The controller is built but not yet set up, so the activity object exists and its lock
        // can be taken before onCreate runs.
        ActivityController<ARActivity> controller = Robolectric.buildActivity(ARActivity.class);
        // holding the shutdown lock keeps the Vuforia init task running until the activity is gone
        synchronized (ReflectionHelpers.getField(controller.get(), "mShutdownLock"))
        {
            controller.setup();
            controller.pause().stop().destroy();
        }
        // Once the lock is released, the init task gets 200 ms of real time to end before the
        // looper is drained.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // No initTracker entry shows that the task stopped before its tracker step. The four
        // teardown messages, whatever their tag, must appear in exactly this order.
        assertEquals(0, count("lcar", "initTracker"));
        List<String> expected = Arrays.asList("deinitApplicationNative", "destroyTrackerData", "deinitTracker", "deinit");
        assertEquals(expected, ShadowLog.getLogs().stream().map(item -> item.msg).filter(expected::contains)
                .collect(Collectors.toList()));
        // The Vuforia stub's deinit resets its progress, so isInitialized turning false shows
        // deinit ran.
        assertFalse(Vuforia.isInitialized());
    }

    @Test
    public void denseScreenGetsHighResSuffix() throws Exception
    {
        // xhdpi is density 2, which is expected to give the _2x suffix with scale 2.
        RuntimeEnvironment.setQualifiers("xhdpi");
        launch();
        assertTrue(logs("lcar").contains("setScaleString _2x 2"));
    }
}
