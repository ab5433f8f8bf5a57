/*
 * Sends log messages to logcat and to an in-memory event log, each switched on by its own static
 * flag, so either, both or neither can be active. The in-memory log holds one HTML div line per
 * message. Each line carries a CSS class naming the level and a timestamp to the second.
 * getEventLog returns these lines, and getAppInformation returns a matching header block for
 * display above them. The header's static strings are read only when that block is built.
 */
package com.velvotro.android.phoenix.utility;

import android.util.Log;

import com.velvotro.android.phoenix.configuration.PMAppConfig;

import java.util.Vector;

public class PMLog
{
    public static boolean LOGGING_ENABLED = false;
    public static boolean DEVICE_LOGGING_ENABLED = false;
    public static String SUB_HASH = "";
    public static String CONFIG_ENVIRONMENT = "";
    public static String CONFIG_VERSION = "";
    
    /**
     * Holds at most 1000 entries, oldest first; once it is full, each new entry drops the first
     * one.
     */
    private static Vector<String> appendLog = new Vector<String>();
    
    public static void v(String msg)
    {
        if(LOGGING_ENABLED)
        {
            Log.v("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
        }

        if(DEVICE_LOGGING_ENABLED)
        {
            appendLog(msg, "verbose");
        }
    }
    
    /**
     * Only the logcat line carries the stack trace; the event log stores the bare message.
     */
    public static void e(String msg, Throwable e)
    {
        String msgWithTrace = msg + " " + Log.getStackTraceString(e);
        
        if(LOGGING_ENABLED)
        {
            Log.e("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msgWithTrace);
        }
        
        if(DEVICE_LOGGING_ENABLED)
        {
            appendLog(msg, "error");
        }
    }
    
    public static void e(String msg)
    {
        if(LOGGING_ENABLED)
        {
            Log.e("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
        }
        
        if(DEVICE_LOGGING_ENABLED)
        {
            appendLog(msg, "error");
        }
    }
    
    public static void w(String msg)
    {
        if(LOGGING_ENABLED)
        {
            Log.w("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
        }
        
        if(DEVICE_LOGGING_ENABLED)
        {
            appendLog(msg, "warning");
        }
    }
    
    public static void d(String msg)
    {
        if(LOGGING_ENABLED)
        {
            Log.d("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
        }
        
        if(DEVICE_LOGGING_ENABLED)
        {
            appendLog(msg, "directive");
        }
        
    }
    
    public static void i(String msg)
    {
        if(LOGGING_ENABLED)
        {
            Log.i("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
        }
        
        if(DEVICE_LOGGING_ENABLED)
        {
            appendLog(msg, "information");
        }
    }
    
    /**
     * Synchronized so concurrent loggers cannot interleave the size check, the removal and the
     * add. The time is passed as whole seconds and multiplied back to milliseconds, so 1,500 ms
     * becomes "1" and is shown as the 1,000 ms mark.
     */
    private static synchronized void appendLog(String log, String css)
    {
        String date = PMStringHelper.getDate(String.valueOf(System.currentTimeMillis()/1000), false);
        
        if(appendLog.size() < 1000)
        {
            appendLog.add("<div class=\"" + css + "\">" + date + " " + log + "</div>\n");
        }
        else
        {
            appendLog.remove(0);
            appendLog.add("<div class=\"" + css + "\">" + date + " " + log + "</div>\n");
        }
    }
    
    /**
     * Returns the live Vector itself, so callers see later additions, and any change they make
     * alters the log.
     */
    public static Vector<String> getEventLog()
    {
        return appendLog;
    }
    
    /**
     * Builds the header block shown above the event log lines; an empty static field shows as an
     * empty value after its label.
     */
    public static String getAppInformation()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<div class=\"header\">Phoenix - Android</div>\n\n");
        sb.append("<div class=\"header\">PLATFORM VERSION: " + CONFIG_VERSION + "</div>\n");
        sb.append("<div class=\"header\">SHORTNAME: " + PMAppConfig.APP_SHORT_NAME + "</div>\n");
        sb.append("<div class=\"header\">ENVIRONMENT: " + CONFIG_ENVIRONMENT + "</div>\n");
        sb.append("<div class=\"header\">OS VERSION: " + PMAppInfo.getInstance().getOSVersion() + "</div>\n");
        sb.append("<div class=\"header\">DEVICE: " + PMAppInfo.getInstance().getDevice() + "</div>\n");
        sb.append("<div class=\"header\">SUBSCRIPTION HASH: " + SUB_HASH + "</div>\n");
        sb.append("<div class=\"seperator\"></div>");
        
        return sb.toString();
    }
    
}
