/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.velvotro.android.phoenix;

import android.app.Application;

public class PhoenixApplication extends Application {
	
	@Override
	public void onCreate () {
		super.onCreate();
	}
}
