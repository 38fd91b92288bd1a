/*
 * Process-wide application object that starts Flurry analytics when the app is created and offers
 * static helpers to the rest of the app. The trackEvent overloads fill unused key/value pairs with
 * empty strings and all lead into one method, which logs either an event or an error.
 * displayDialog shows an alert on the current ARActivity, and native methods supply keys, version
 * numbers and the release of native resources.
 */
package com.alnolin.technic.ultimate;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class ARApplication extends Application {
    
    /**
     * Set in onCreate; ARActivity reads it, so it is null before the application starts.
     */
    static ARApplication instance = null;
    
    @Override
    public void onCreate()
    {
        // start flurry
        super.onCreate();
        instance = this;
        FlurryAgent.setLogEnabled(true);
        // Initialises Flurry with the key from getFlurryKey; every trackEvent call logs through
        // FlurryAgent, so it depends on this having run.
        FlurryAgent.init(this, getFlurryKey());
    }
    
    
    public String getFlurryKey() {
		return "YOUR_FLURRY_API_KEY";
	}
    
    /**
     * The shorter overloads pass empty strings for the unused keys and values, which the full
     * overload treats as absent pairs.
     */
    public static void trackEvent(boolean track_error, String event_name) {
    	trackEvent(track_error, event_name, "", "", "", "", "", "");
    }

    public static void trackEvent(boolean track_error, String event_name, String event_key1, String event_value1) {
    	trackEvent(track_error, event_name, event_key1, event_value1, "", "", "", "");
    }

    public static void trackEvent(boolean track_error, String event_name, String event_key1, String event_value1, String event_key2, String event_value2) {
    	trackEvent(track_error, event_name, event_key1, event_value1, event_key2, event_value2, "", "");
    }

    /**
     * Keys must be non-null because isEmpty is called on each. When track_error is false, each
     * pair with a non-empty key goes into the map. For example, keys ("mode", "", "") give the
     * one-entry map {mode=event_value1}. If the same key is passed twice, the later value wins.
     */
    public static void trackEvent(boolean track_error, String event_name, String event_key1, String event_value1, String event_key2, String event_value2, String event_key3, String event_value3) {
    	
    	if(!track_error) {
	    	Map<String, String> flurry_data = new HashMap<String, String>();

	    	if (!event_key1.isEmpty()) {
	    		flurry_data.put(event_key1, event_value1);
	    	}
	        
	    	if (!event_key2.isEmpty()) {
	    	flurry_data.put(event_key2, event_value2);
	    	}
	    	if (!event_key3.isEmpty()) {
		    	flurry_data.put(event_key3, event_value3);
	    	}
	    	
	    	FlurryAgent.logEvent(event_name, flurry_data);
	
	    	DebugLog.LOGD("Logging " + event_name + " with amp " + flurry_data);
    	}
    	else {
        	// In the error path only event_key1 and event_value1 are forwarded; the second and
        	// third pairs are ignored.
        	FlurryAgent.onError(event_name, event_key1, event_value1);    		
    	}
    }
    
    public static void displayDialog(String title, String message, String button_text) {
    	
		// A dialog needs an activity's window, so it is built on the last created ARActivity.
		AlertDialog.Builder alert_builder = new AlertDialog.Builder(ARActivity.instance);
		alert_builder.setTitle(title);
		alert_builder.setMessage(message);
		// An empty button_text leaves the dialog with no button, so the user can only close it by
		// cancelling it.
		if (!"".equals(button_text)) {
			alert_builder.setPositiveButton(button_text, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// nothing to do, the dialog just closes
					}
					});
		}
		alert_builder.show();
		
    }
    
    public static native String getVuforiaKey();
    public static native int getVersionMajor();
    public static native int getVersionMinor();
    public static native int getVersionMinorMinor();
    public native void nativeFreeResources();
    public native String getHelpURL();
    
    @Override
    public void onLowMemory()
    {
    	DebugLog.LOGW("Did receive onLowMemory"); // isolate log statement so we can view it in console while debugging to know if this was called.
    	// Asks native code to release its resources when the system reports low memory.
    	nativeFreeResources();
    }
    
    /**
     * Converts density-independent pixels to screen pixels. The cast truncates, so 3 dip at
     * density 1.5 gives 4.5 and returns 4.
     */
    public static int getPixels(int dipValue, Resources r)
    {
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }
    
    public static native void setScaleString(String suffix, int scale);
}
