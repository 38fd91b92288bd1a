/*
 * Opens WebActivity directly with a url extra and an optional flurryEvent extra. It then checks
 * the page load, the WebView settings, link handling and the timed analytics event, through the
 * WebView shadow and the FlurryAgent stub's log lines.
 */
package com.alnolin.technic.ultimate;

import static com.alnolin.technic.ultimate.ARActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest
{
    static ActivityController<WebActivity> open(String url, String flurryEvent)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
        if (flurryEvent != null)
            intent.putExtra("flurryEvent", flurryEvent);
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    @Test
    public void showsPageKeepsLinksAndClearsOnClose()
    {
        ActivityController<WebActivity> controller = open("https://example.org/a", "Model Page");
        WebView web = controller.get().findViewById(R.id.web_view);
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertTrue(logs("FlurryAgent").contains("logEvent Model Page timed=true"));

        // Returning true means the activity handles the link itself; an ordinary address is
        // expected to load into the same view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/b"));
        assertEquals("https://example.org/b", shadowOf(web).getLastLoadedUrl());

        // The back image must finish the activity. Running the rest of the lifecycle then ends the
        // timed event and clears the WebView's history and cache.
        controller.get().findViewById(R.id.web_back_image).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(logs("FlurryAgent").contains("endTimedEvent Model Page"));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertTrue(shadowOf(web).wasClearCacheCalled());
    }

    @Test
    public void youtubeLinksAreNotOpenedAndNoEventWithoutName()
    {
        ActivityController<WebActivity> controller = open("https://example.org/a", null);
        WebView web = controller.get().findViewById(R.id.web_view);
        // A YouTube link is also claimed with true but is not loaded, so the last loaded address
        // stays the first page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.youtube.com/watch?v=x"));
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());

        controller.pause().stop().destroy();
        // Matching "Event" covers both logEvent and endTimedEvent, so without a flurryEvent extra
        // neither of them is sent.
        assertTrue(logs("FlurryAgent").stream().noneMatch(m -> m.contains("Event")));
    }
}
