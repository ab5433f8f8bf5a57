/*
 * Holds one static context so any code can open named SharedPreferences without having its own
 * Context.
 */
package com.velvotro.android.phoenix.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PMSharedPreferences
{
    private static PMSharedPreferences _instance = null;
    private static Context _appContext = null;
    
    private PMSharedPreferences(Context context)
    {
        _appContext = context;
    }
    
    public static void initialize(Context context)
    {
        _instance = new PMSharedPreferences(context);
    }
    
    /**
     * Returns null until initialize has run; each initialize call replaces both the instance and
     * the context.
     */
    public static PMSharedPreferences getInstance()
    {
        return _instance;
    }
    
    public SharedPreferences getSharedPreferences(String name, int mode)
    {
        return _appContext.getSharedPreferences(name, mode);
    }
}
