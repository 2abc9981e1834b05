/*
 * Builds the chart screen in onCreate, then either starts monitoring the asset-pack download or,
 * with the packs already present, has SkyChart and Settings read from them before the HUD is
 * filled. One Handler runs two self-reposting tasks: the clock task, which marks the chart for
 * recomputation once a second while the settings say real time, and the scope task, which polls
 * the telescope position while it is open. onResume starts them through restartTimers and onPause
 * stops both. The object actions read the selected object from SkyChart and then show an alert,
 * slew the telescope or store its name in shared preferences.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

//----------------------------------------------------------------------------
//
//	Overview:
//
//      The chart screen: the ChartView with a HUD line (centre and field of
//      view) above it, a status line (the selected object) below it, and
//      the time-flow units view. On the first start it has the asset packs
//      downloaded; once they are on the device the chart and the settings
//      read their data from them.
//
//----------------------------------------------------------------------------

public class SkySafariActivity extends CommonActivity implements DialogInterface.OnDismissListener
{
	/**
	 * Shared-preferences key for the time in milliseconds of the last orbital-element check;
	 * doOrbitalElementCheck writes it and the tests read it.
	 */
	public static final String LAST_ORBIT_UPDATE_TIME_KEY = "lastOrbitUpdateTime";
	/**
	 * Shared-preferences key for the string set of observing-list names.
	 */
	static final String OBSERVING_LIST_KEY = "observingList";
	// Orbital elements older than this are checked again.
	static final long ORBIT_UPDATE_INTERVAL = 7L * 24 * 60 * 60 * 1000;
	/**
	 * Both tasks repost themselves after this many milliseconds, so each runs once a second.
	 */
	static final long CLOCK_TICK = 1000;
	static final long SCOPE_TICK = 1000;

	/**
	 * Set in onCreate and onResume, and cleared in onDestroy only while it still points here, so a
	 * newer activity's value survives an older one's destruction.
	 */
	public static SkySafariActivity currentInstance;

	Settings settings;
	ChartView chartView;
	TextView hudLine;
	TextView statusLine;
	TextView timeFlowUnitsView;
	Dialog currentDialog;
	/**
	 * The path of the launching intent's data URI, or null when the intent carries no data.
	 */
	String settingsFileFromIntent;

	boolean readyToDraw;
	boolean compassOn;
	boolean viewSettingsMode;
	boolean skyWeekMode;
	int timeFlowSign;
	SkyBox skyBox;
	ScopeController scopeController;
	TiltToSlewButton scopeTiltToSlewBtn;

	/**
	 * Both tasks post on this one Handler, made with the activity on the main thread, so
	 * removeCallbacks in stopTimers cancels whatever is pending.
	 */
	private Handler timers = new Handler();
	private Runnable clockTask = new Runnable()
	{
		// Marks the chart for recomputation and a redraw, then reposts itself; the chain ends only
		// when stopTimers removes it.
		public void run()
		{
			SkyChart.setNeedsComputation(true);
			chartView.setNeedsDisplay();
			timers.postDelayed(clockTask, CLOCK_TICK);
		}
	};
	private Runnable scopeTask = new Runnable()
	{
		public void run()
		{
			// Unlike the clock, this chain ends by itself: once the telescope is no longer open it
			// does not repost, and only restartTimers or startScopeTimer starts it again.
			if (Telescope.isTelescopeOpen())
			{
				SkyChart.setTelescopeCoordinates(Telescope.getTelescopeRA(), Telescope.getTelescopeDec());
				chartView.setNeedsDisplay();
				timers.postDelayed(scopeTask, SCOPE_TICK);
			}
		}
	};

	// The telescope controller's states.
	static class ScopeController
	{
		boolean tiltToSlewOn;
		boolean locked;
		boolean fineAlignment;

		boolean isTiltToSlewOn() { return tiltToSlewOn; }
		void setLocked(boolean locked) { this.locked = locked; }
		boolean doingFineAlignment() { return fineAlignment; }
	}

	// Turns the controller's tilt-to-slew off.
	static class TiltToSlewButton
	{
		ScopeController scopeController;

		TiltToSlewButton(ScopeController scopeController) { this.scopeController = scopeController; }
		/**
		 * Clears the flag on the very ScopeController the button was built with, the one the
		 * activity holds.
		 */
		void stopTiltToSlew() { scopeController.tiltToSlewOn = false; }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, and settings right after, because Utility.colorize below calls isNightVision,
		// which reads currentInstance.settings; a null settings at that point would throw.
		currentInstance = this;

		settings = new Settings();
		Uri settingsUri = getIntent().getData();
		settingsFileFromIntent = (settingsUri == null) ? null : settingsUri.getPath();

		scopeController = new ScopeController();
		scopeTiltToSlewBtn = new TiltToSlewButton(scopeController);

		SkyChart.createChart();
		chartView = new ChartView(this);
		hudLine = new TextView(this);
		statusLine = new TextView(this);
		timeFlowUnitsView = new TextView(this);
		timeFlowUnitsView.setText(R.string.skysafari_timeflowunits);
		// Hidden until toggleTimeFlowUnitsView shows it.
		timeFlowUnitsView.setVisibility(View.GONE);

		FrameLayout screen = new FrameLayout(this);
		screen.addView(chartView);
		// -2 is WRAP_CONTENT, so each text line takes only its text's size and its gravity places
		// it over the full-size chart.
		screen.addView(hudLine, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		screen.addView(statusLine, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		screen.addView(timeFlowUnitsView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
		// Only text colours change here, on every TextView in the tree, red in night vision; the
		// background flag is false, so no view's background changes.
		Utility.colorize(screen, true, false);
		setContentView(screen);

		AssetPack assetPack = AssetPack.getInstance();
		// Without the packs only the download monitor starts, and the settings keep their built-in
		// values; with them, the chart refreshes its assets and the settings read the defaults
		// file.
		if (!assetPack.assetsDownloaded())
		{
			assetPack.startMonitoringAssetDownload();
		}
		else
		{
			SkyChart.refreshAssets(this);
			settings.readFromDefaults();
		}
		// Runs in both cases, so the HUD line has text from the start.
		updateHUD();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		currentInstance = this;
		readyToDraw = true;
		chartView.onResume();
		// restartTimers removes the clock task before it posts it, so a resume never leaves two
		// clock chains running.
		restartTimers();
	}

	@Override
	protected void onPause()
	{
		readyToDraw = false;
		// True stops the scope poll as well, so no task reposts while the activity is in the
		// background.
		stopTimers(true);
		chartView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		AssetPack.destroyInstance();
		chartView.onDestroy();
		if (currentInstance == this)
			currentInstance = null;
		super.onDestroy();
	}

	public void onDismiss(DialogInterface dialog)
	{
		// Only the tracked dialog clears the field; an older dialog dismissed late leaves a newer
		// one in place.
		if (currentDialog == dialog)
			currentDialog = null;
	}

	public static boolean isNightVision()
	{
		// False while no activity exists, so colorize can run before the first onCreate.
		return currentInstance != null && currentInstance.settings.nightVision;
	}

	// The clock's tick runs while the settings say real time; the telescope's poll while it is
	// connected.
	public void stopTimers(boolean stopScopeTimer)
	{
		timers.removeCallbacks(clockTask);
		// restartTimers passes false because startScopeTimer removes the scope task itself before
		// running it.
		if (stopScopeTimer)
			timers.removeCallbacks(scopeTask);
	}

	public void restartTimers()
	{
		stopTimers(false);
		// After setRealTime(false), a restart leaves the clock stopped.
		if (settings.isRealTime())
			timers.postDelayed(clockTask, CLOCK_TICK);
		if (Telescope.isTelescopeOpen())
			startScopeTimer();
	}

	public void startScopeTimer()
	{
		timers.removeCallbacks(scopeTask);
		// The first poll runs at once rather than a tick later; the removal before it keeps a
		// single chain, which then reposts each second while the telescope stays open.
		scopeTask.run();
	}

	public void turnCompassOff()
	{
		compassOn = false;
	}

	public boolean isTimeFlowUnitsViewVisible()
	{
		return timeFlowUnitsView.getVisibility() == View.VISIBLE;
	}

	public void toggleTimeFlowUnitsView()
	{
		timeFlowUnitsView.setVisibility(isTimeFlowUnitsViewVisible() ? View.GONE : View.VISIBLE);
	}

	public void timeFlowStop()
	{
		timeFlowSign = 0;
	}

	public void showHUDIndicator(boolean show)
	{
		hudLine.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void centerCoordsChanged()
	{
		updateHUD();
	}

	public void fovChanged()
	{
		updateHUD();
	}

	public void updateOrbitModePositionInfo()
	{
		updateHUD();
	}

	// The centre and the field of view in degrees; in orbit mode, the home object and the
	// distance from it in AU.
	void updateHUD()
	{
		// Example: centre 1.0 and -0.5 rad with a 0.1 rad field gives "57.30° -28.65°  5.73°";
		// Locale.US keeps the decimal point a dot whatever the device language.
		String hud = String.format(Locale.US, "%.2f° %+.2f°  %.2f°", Math.toDegrees(SkyChart.getCenterLongitude()),
					Math.toDegrees(SkyChart.getCenterLatitude()), Math.toDegrees(SkyChart.getFieldAngle()));
		// Orbit mode appends two spaces, the home object's name and its distance to six decimals,
		// such as "  Mars 0.523600 AU".
		if (SkyChart.inOrbitMode())
			hud += String.format(Locale.US, "  %s %.6f AU", SkyChart.getSkyObjectName(SkyChart.getHomeObjectID(), false),
					SkyChart.getHomeOffsetDistance());
		hudLine.setText(hud);
	}

	public void transitionOrbitMode(boolean orbitMode)
	{
		// Leaving orbit mode clears the home object; entering keeps whichever one is set.
		if (!orbitMode)
			SkyChart.setHomeObjectID(null);
		SkyChart.setNeedsComputation(true);
		updateHUD();
		chartView.setNeedsDisplay();
	}

	public void updateSelectedObject()
	{
		statusLine.setText(SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false));
	}

	public void showStatusObjectInfo(boolean hide)
	{
		statusLine.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	public void showObjectInfo()
	{
		SkyObject object = SkyChart.getSelectedObject();
		// With nothing selected there is no dialog.
		if (object == null)
			return;
		MutableDouble lon = new MutableDouble();
		MutableDouble lat = new MutableDouble();
		// Coordinates in the system that SkyChart.getCoordinates names, converted to degrees as in
		// the HUD.
		SkyChart.getObjectCoordinates(object.cSkyObjectPtr, SkyChart.getCoordinates(), lon, lat);
		currentDialog = Utility.showAlert(this, SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false),
					String.format(Locale.US, "%.2f° %+.2f°", Math.toDegrees(lon.value), Math.toDegrees(lat.value)), null);
	}

	public void centerSelectedObject()
	{
		chartView.startPanToSelectedObject(SkyChart.inOrbitMode() ? SkyChart.getHomeObjectID() : null, true);
	}

	// The observing list holds object names, and lasts between starts.
	public void addToObservingList()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Copies the stored set before adding, since the set getStringSet returns must not be
		// changed; a name already listed leaves the set as it was.
		Set<String> observingList = new HashSet<String>(prefs.getStringSet(OBSERVING_LIST_KEY, new HashSet<String>()));
		observingList.add(SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false));
		prefs.edit().putStringSet(OBSERVING_LIST_KEY, observingList).apply();
	}

	// Slews the telescope to the selected object.
	public void slewScope()
	{
		SkyObject object = SkyChart.getSelectedObject();
		MutableDouble ra = new MutableDouble();
		MutableDouble dec = new MutableDouble();
		// Asks for coordinate system 0, not the chart's current one as showObjectInfo does; the
		// slew happens only with an object selected and getObjectCoordinates returning true.
		if (object != null && SkyChart.getObjectCoordinates(object.cSkyObjectPtr, 0, ra, dec))
			Telescope.slewToRADec(ra.value, dec.value);
	}

	public void showCEQuickHelp()
	{
		currentDialog = Utility.showAlert(this, getString(R.string.skysafari_quickhelp), null);
	}

	// Stores the time of this check when none is stored or the stored one is old.
	public void doOrbitalElementCheck()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long now = System.currentTimeMillis();
		// ORBIT_UPDATE_INTERVAL is 604,800,000 ms. A check stored 8 days ago (691,200,000 ms) is
		// replaced by now; one stored 1 s ago stays. With nothing stored the default 0 makes the
		// difference the whole epoch time, so the first call stores.
		if (now - prefs.getLong(LAST_ORBIT_UPDATE_TIME_KEY, 0) > ORBIT_UPDATE_INTERVAL)
			prefs.edit().putLong(LAST_ORBIT_UPDATE_TIME_KEY, now).apply();
	}

	// With the data in place, the chart's clock and the telescope's poll can run.
	public void doPostLicenseTasks()
	{
		restartTimers();
	}
}
