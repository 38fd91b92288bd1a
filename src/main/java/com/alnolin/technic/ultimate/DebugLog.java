package com.alnolin.technic.ultimate;

import android.util.Log;

public class DebugLog
{
    /**
     * Every level writes under this one tag, so filtering on it shows all messages.
     */
    private static final String LOGTAG = "QCAR";
    
    /** Print a log message to the LOG, using a predefined tag.
     * 
     */
    public final static void LOGE(String msg)
    {
        Log.e(LOGTAG, msg);
    }
    
    public final static void LOGW(String msg)
    {
        Log.w(LOGTAG, msg);
    }
    
    public final static void LOGD(String msg)
    {
        Log.d(LOGTAG, msg);
    }
    
    public final static void LOGI(String msg)
    {
        Log.i(LOGTAG, msg);
    }
}
