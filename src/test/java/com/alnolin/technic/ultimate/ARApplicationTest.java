/*
 * Tests ARApplication's static helpers through the FlurryAgent stub's log lines and the dialogs
 * Robolectric records. trackEvent takes an error flag, a name, and then alternating keys and
 * values. displayDialog and onLowMemory are checked after ARActivityTest.launch, since the dialog
 * is expected on the running activity and the memory release in the engine.
 */
package com.alnolin.technic.ultimate;

import static com.alnolin.technic.ultimate.ARActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARApplicationTest
{
    /** What the analytics got after its init. */
    static List<String> events()
    {
        // The first entry is expected to be the init line written when the application starts;
        // subList throws if nothing was logged.
        List<String> logged = logs("FlurryAgent");
        return logged.subList(1, logged.size());
    }

    @Test
    public void trackEventLogsNonEmptyKeys()
    {
        ARApplication.trackEvent(false, "A");
        ARApplication.trackEvent(false, "B", "k1", "v1");
        ARApplication.trackEvent(false, "C", "k1", "v1", "k2", "v2");
        ARApplication.trackEvent(false, "D", "k1", "v1", "k2", "v2", "k3", "v3");
        assertEquals(Arrays.asList("logEvent A {}", "logEvent B {k1=v1}", "logEvent C {k1=v1, k2=v2}",
                "logEvent D {k1=v1, k2=v2, k3=v3}"), events());
    }

    @Test
    public void trackEventSkipsEmptyKeysKeepsLaterValueAndReportsErrors()
    {
        // Empty keys are expected to be dropped together with their values. A key given three
        // times keeps its last value, third. With the flag true, the arguments go to onError as
        // id, message and class.
        ARApplication.trackEvent(false, "E", "", "x", "k2", "v2", "", "y");
        ARApplication.trackEvent(false, "F", "k", "first", "k", "second", "k", "third");
        ARApplication.trackEvent(true, "E42", "disk full", "IOException");
        assertEquals(Arrays.asList("logEvent E {k2=v2}", "logEvent F {k=third}", "onError E42 disk full IOException"), events());
    }

    @Test
    public void displayDialogShowsButtonUnlessTextEmpty() throws Exception
    {
        ARActivity activity = ARActivityTest.launch().get();
        ARApplication.displayDialog("Title", "Message", "Close");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the application context has no window token to show a dialog on
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

        // An empty button text must still show the dialog but hide its positive button.
        ARApplication.displayDialog("Title", "Message", "");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void lowMemoryFreesEngineResources() throws Exception
    {
        // The activity is launched first so the engine is running when onLowMemory is expected to
        // free its resources.
        ARActivityTest.launch();
        ((ARApplication) RuntimeEnvironment.getApplication()).onLowMemory();
        assertTrue(logs("lcar").contains("nativeFreeResources"));
    }
}
