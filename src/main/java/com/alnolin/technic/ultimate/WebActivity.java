/*
 * Full-screen page viewer. onCreate loads the URL from the launching intent into a
 * JavaScript-enabled WebView, and its own client keeps link navigation inside that view. If a
 * Flurry event name is supplied, onCreate starts a timed event, and onDestroy ends it before
 * clearing the view's history and cache.
 */
package com.alnolin.technic.ultimate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

public class WebActivity extends Activity {

	/**
	 * Kept so that onDestroy can end the same timed event started in onCreate; it stays null or
	 * empty when no event was started.
	 */
	private String flurry_event_name = "";
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        ImageView back_button = findViewById(R.id.web_back_image);
        
        back_button.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View v) { WebActivity.this.finish(); }
		});
        

        // The launching intent must carry extras that include a "url" string.
        Bundle b = getIntent().getExtras();
        WebView web_view = findViewById(R.id.web_view);
        web_view.setWebViewClient(new WebActivityClient());
        web_view.getSettings().setJavaScriptEnabled(true);
        // Timers are resumed here because onDestroy pauses them, and WebView timers are shared by
        // every WebView in the process.
        web_view.resumeTimers();
        web_view.loadUrl(b.getString("url"));
        
        web_view.getSettings().setBuiltInZoomControls(true);
        web_view.getSettings().setDisplayZoomControls(false);
        web_view.getSettings().setLoadWithOverviewMode(true);
        web_view.getSettings().setUseWideViewPort(true);
        
        // Time the visit with flurry when an event name was passed
        flurry_event_name = b.getString("flurryEvent");
        if (flurry_event_name != null && !flurry_event_name.isEmpty()) {
        	// Passing true makes this a timed event; endTimedEvent in onDestroy closes it under
        	// the same name.
        	FlurryAgent.logEvent(flurry_event_name, true);
        }

    }
    
    @Override 
	  protected void onDestroy() {
	    super.onDestroy();
	    
	    // End time flurry logging
        if (flurry_event_name != null && !flurry_event_name.isEmpty()) {
	    	FlurryAgent.endTimedEvent(flurry_event_name);
        }
       
	    //retrieve the content view
	    WebView web_view = findViewById(R.id.web_view);
	    if(web_view != null){
	        //clear history
	        web_view.clearHistory();
	        //clear cache including disk cache
	        web_view.clearCache(true);
	        
	        // Loading a blank page stops the old page's content from running after the activity is
	        // gone.
	        web_view.loadUrl("about:blank");
	        
	        web_view.pauseTimers();
	    }
	  }
    
    private class WebActivityClient extends WebViewClient {
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Every link loads in this same view except those starting with the YouTube watch
        	// prefix. Returning true in both cases means the WebView never handles the URL itself,
        	// so a blocked link is simply dropped.
        	if (!(url.startsWith("https://www.youtube.com/watch"))) { // disallow opening youtube videos
        		view.loadUrl(url);
        	}
            return true;
        }

    }


}
