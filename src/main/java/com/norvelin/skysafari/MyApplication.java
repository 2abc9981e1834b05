/*
 * Keeps the application context in a static field from onCreate on, so code without a context can
 * reach it.
 */
package com.norvelin.skysafari;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application
{
	private static Context appContext;

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();
	}

	// Null until the application has been created.
	public static Context getAppContext()
	{
		return appContext;
	}
}
