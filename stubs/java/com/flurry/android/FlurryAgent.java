/*
 * Stand-in for the Flurry analytics SDK, whose served releases lack init(Context, String) and
 * setLogEnabled(boolean). It sends nothing anywhere: while logging is enabled, each call is
 * written to the log with its parameters, so that a run shows what was tracked.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
    private static final String LOGTAG = "FlurryAgent";

    private static boolean sLogEnabled = false;

    public static void setLogEnabled(boolean enabled)
    {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String apiKey)
    {
        log("init " + apiKey);
    }

    public static void logEvent(String eventId, Map<String, String> parameters)
    {
        log("logEvent " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId, boolean timed)
    {
        log("logEvent " + eventId + " timed=" + timed);
    }

    public static void endTimedEvent(String eventId)
    {
        log("endTimedEvent " + eventId);
    }

    public static void onError(String errorId, String message, String errorClass)
    {
        log("onError " + errorId + " " + message + " " + errorClass);
    }

    private static void log(String message)
    {
        if (sLogEnabled)
        {
            Log.i(LOGTAG, message);
        }
    }
}
