package com.norvelin.skysafari;

import android.app.Activity;
import android.os.Bundle;

//----------------------------------------------------------------------------
//
//	Overview:
//
//      The base of the app's activities. The flags tell which edition this
//      build is: this is the Pro edition.
//
//----------------------------------------------------------------------------

public class CommonActivity extends Activity
{
	public static final boolean PLUTO_SAFARI = false;
	public static final boolean SKY_WEEK = false;
	public static final boolean SKY_PORTAL = false;
	public static final boolean FOR_CHROME = false;
	public static final boolean SKY_SAFARI_LITE = false;
	public static final boolean SKY_SAFARI_PLUS = false;
	public static final boolean SKY_SAFARI_PRO = true;
	public static final boolean STARRY_NIGHT_EDU = false;
	public static final boolean STAR_SEEK = false;
	public static final boolean STELLA_ACCESS = false;
	public static final boolean SKY_BOX = false;

	// The activity in front, or null.
	public static Activity currentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		currentActivity = this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onDestroy()
	{
		if (currentActivity == this)
			currentActivity = null;
		super.onDestroy();
	}
}
