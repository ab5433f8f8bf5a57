package com.velvotro.android.phoenix.configuration;

import android.content.Context;

/**
 * Per-application settings. The shortname is the publication name the config server knows;
 * runtimeSwap may replace it with the one stored by the debug screen.
 */
public class PMAppConfig {
	
	public static final String APP_PACKAGE_NAME = "com.velvotro.android.pfwinsiderlite";
	/**
	 * This is not final, so runtimeSwap can replace it. sendAnalytics reads it again on every
	 * send.
	 */
	public static String APP_SHORT_NAME = "pfwinsiderlite";
	
	/** The application context, set by the splash screen. */
	public static Context context = null;
}
