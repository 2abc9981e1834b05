/*
 * Test base that builds SkySafariActivity through Robolectric's lifecycle, sizes the renderer by
 * hand and drives time and touches on the main looper. Each test calls start or startWithPacks
 * first, which fill the activity and chartView fields; the touch helpers then build MotionEvents
 * whose times follow from downTime. stop runs after every test and tears down the activity, the
 * AssetPack instance and the telescope property, so no state passes to the next test.
 */
package com.norvelin.skysafari;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Starts the app as Android would, with the packs under stubs/assetpacks, and drives it.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h1280dp")
public abstract class AppFixture
{
	ActivityController<SkySafariActivity> controller;
	SkySafariActivity activity;
	ChartView chartView;
	long downTime;

	SkySafariActivity start()
	{
		controller = Robolectric.buildActivity(SkySafariActivity.class).setup();
		activity = controller.get();
		chartView = activity.chartView;
		// as the GL host does once the surface has its size
		chartView.renderer.onSurfaceChanged(null, chartView.getWidth(), chartView.getHeight());
		return activity;
	}

	// Starts the app and lets the packs download.
	SkySafariActivity startWithPacks()
	{
		start();
		// 2000 ms of looper time lets the stubbed download finish; the dialog the activity tracks
		// by then is dismissed.
		idle(2000);
		activity.currentDialog.dismiss();
		return activity;
	}

	static void idle(long millis)
	{
		// Advances the main looper's clock and runs every task due in that span, the activity's
		// timers included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@After
	public void stop()
	{
		// Null when a test never started the app.
		if (controller != null)
			controller.pause().stop().destroy();
		AssetPack.destroyInstance();
		System.clearProperty(Telescope.CONNECTED_PROPERTY);
	}

	// A touch on the chart view; a pointer count of 2 puts the second finger at x2, y2.
	void touch(int action, long eventTime, float x, float y, float x2, float y2, int pointers)
	{
		if (action == MotionEvent.ACTION_DOWN)
			downTime = eventTime;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = (i == 0) ? x : x2;
			coords[i].y = (i == 0) ? y : y2;
		}
		chartView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void touch(int action, long eventTime, float x, float y)
	{
		touch(action, eventTime, x, y, 0, 0, 1);
	}

	void tap(float x, float y)
	{
		// Each down comes 1000 ms after the previous down, and its up 50 ms after that new down:
		// from downTime 0, down at 1000 and up at 1050, so taps never overlap.
		touch(MotionEvent.ACTION_DOWN, downTime + 1000, x, y);
		touch(MotionEvent.ACTION_UP, downTime + 50, x, y);
	}

	void longPress(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, downTime + 5000, x, y);
		// The looper runs past LONG_PRESS_DELAY before the up, so ChartView's delayed callback
		// fires while the finger is still down.
		idle(ChartView.LONG_PRESS_DELAY + 100);
		touch(MotionEvent.ACTION_UP, downTime + ChartView.LONG_PRESS_DELAY + 100, x, y);
	}

	float centerX()
	{
		return chartView.getWidth() / 2f;
	}

	float centerY()
	{
		return chartView.getHeight() / 2f;
	}

	static SkyObjectID idOf(String name)
	{
		for (SkyObject object: SkyDatabase.objects)
			if (object.name.equals(name))
				return object.id;
		// Fails the test, naming the object, when no object has that name.
		throw new AssertionError(name);
	}

	static SkyObject objectNamed(String name)
	{
		return SkyDatabase.getSkyObject(idOf(name));
	}

	// Runs the code, and answers the status that it ended the app with, or null.
	@SuppressWarnings("removal")
	static Integer exitStatus(Runnable code)
	{
		final Integer[] status = new Integer[1];
		SecurityManager before = System.getSecurityManager();
		// The replacement manager allows every permission but turns System.exit into a
		// SecurityException after recording the status, so the test JVM survives; finally puts the
		// previous manager back.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission permission) { }
			public void checkExit(int exitStatus) { status[0] = exitStatus; throw new SecurityException("exit"); }
		});
		try
		{
			code.run();
		}
		catch (SecurityException e)
		{
		}
		finally
		{
			System.setSecurityManager(before);
		}
		return status[0];
	}
}
