/*
 * Tests of ChartView's touch handling on the fixture's activity with the packs loaded: taps that
 * select an object or leave the selection alone, drags with momentum, pinch zoom down to the
 * minimum field, the long-press menu, the corner panels, measuring, moving and resizing the HR
 * diagram, and taps taken over by open UI or a fine alignment. Objects are placed under a chosen
 * point by moving the chart centre, and touches carry increasing event times. The resulting motion
 * and zoom can therefore be worked out from those coordinates and times.
 */
package com.norvelin.skysafari;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChartViewTouchTest extends AppFixture
{
	// Moves the chart so that the object shows at x, y.
	static void putUnder(SkyObject object, float x, float y)
	{
		// One correction step with no iteration: the gap between the object and the point now
		// under x, y is added to the centre.
		LonLat at = new LonLat();
		SkyChart.chartHVToLonLat(x, y, at);
		SkyChart.setChartCenter(SkyChart.getCenterLongitude() + object.lon - at.lon, SkyChart.getCenterLatitude() + object.lat - at.lat);
	}

	void select(String name)
	{
		// The object is placed at the view's centre, and the 300 ms idle leaves time for the
		// selection to take effect, which happens only after the tap.
		putUnder(objectNamed(name), centerX(), centerY());
		tap(centerX(), centerY());
		idle(300);
	}

	String status()
	{
		return activity.statusLine.getText().toString();
	}

	static boolean selectSoundPlayed()
	{
		// Any of the six selection sounds may play; the check passes if any one of them was
		// played.
		int[] sounds = { R.raw.object_select_mod_1, R.raw.object_select_mod_2, R.raw.object_select_mod_3,
						R.raw.object_select_mod_4, R.raw.object_select_mod_5, R.raw.object_select_mod_6 };
		boolean played = false;
		for (int sound: sounds)
		{
			try
			{
				// A sound the shadow pool never loaded throws here; it is skipped, and its played
				// state is still read.
				shadowOf(Utility.soundPool).notifyResourceLoaded(sound, true);
			}
			catch (IllegalArgumentException notLoaded)
			{
			}
			played |= shadowOf(Utility.soundPool).wasResourcePlayed(sound);
		}
		return played;
	}

	@Test
	public void aTapOnAnObjectSelectsItAndATapOnEmptySkyDoesNot()
	{
		startWithPacks();
		putUnder(objectNamed("Betelgeuse"), 300, 400);
		tap(300, 400);
		// Right after the tap nothing is selected yet; the name shows only after the 300 ms idle.
		assertEquals("", status());
		idle(300);
		assertEquals("Betelgeuse", status());
		assertTrue(selectSoundPlayed());

		// The new centre puts empty sky under 300, 400, so that tap must leave Betelgeuse
		// selected.
		SkyChart.setChartCenter(AstroLib.DEG_TO_RAD(200), AstroLib.DEG_TO_RAD(-60));
		tap(300, 400);
		idle(300);
		assertEquals("Betelgeuse", SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false));
	}

	@Test
	public void aDragKeepsTheSkyUnderTheFingerThenMomentumCarriesItOn() throws Exception
	{
		startWithPacks();
		// Events are 16 ms apart; the sky point taken after the first move must still lie under
		// the finger after two more moves.
		touch(ACTION_DOWN, 1000, 300, 600);
		touch(ACTION_MOVE, 1016, 310, 600);
		LonLat grabbed = new LonLat();
		SkyChart.chartHVToLonLat(310, 600, grabbed);
		touch(ACTION_MOVE, 1032, 400, 650);
		touch(ACTION_MOVE, 1048, 500, 700);
		LonLat under = new LonLat();
		SkyChart.chartHVToLonLat(500, 700, under);
		assertEquals(grabbed.lon, under.lon, 1e-9);
		assertEquals(grabbed.lat, under.lat, 1e-9);

		// The finger lifts 152 ms after the last move; the chart must keep moving afterwards and
		// come to rest within 60 polls of 50 ms (3 s).
		touch(ACTION_UP, 1200, 500, 700);
		double released = SkyChart.getCenterLongitude();
		double last = released;
		boolean moving = true;
		for (int i = 0; i < 60 && moving; i++)
		{
			Thread.sleep(50);
			idle(50);
			moving = SkyChart.getCenterLongitude() != last;
			last = SkyChart.getCenterLongitude();
		}
		assertNotEquals(released, last, 1e-3);
		assertFalse(moving);
	}

	@Test
	public void aPinchZoomsButNeverPastTheMinimum()
	{
		startWithPacks();
		double field = SkyChart.getFieldAngle();
		touch(ACTION_DOWN, 1000, 400, 600);
		// A second pointer goes down 100 px to the right of the first; spreading the fingers to
		// 105 px must shrink the field by 100/105.
		touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 1010, 400, 600, 500, 600, 2);
		touch(ACTION_MOVE, 1020, 400, 600, 500, 600, 2);
		touch(ACTION_MOVE, 1030, 400, 600, 505, 600, 2);
		assertEquals(field * 100 / 105, SkyChart.getFieldAngle(), 1e-6);

		// The finger spacing grows as 105 × 1.2^i, far beyond any real zoom, so the field ends
		// clamped at kZoomMinimum degrees, converted to radians.
		for (int i = 1; i < 150; i++)
			touch(ACTION_MOVE, 1030 + i, 400, 600, 400 + 105 * (float) Math.pow(1.2, i), 600, 2);
		assertEquals(AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()), SkyChart.getFieldAngle(), 1e-15);
	}

	PopupWindow latestPopup()
	{
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	/**
	 * The long press is at the view's centre, where select has put the object.
	 */
	View longPressMenu()
	{
		longPress(centerX(), centerY());
		return latestPopup().getContentView();
	}

	@Test
	public void aLongPressOnTheSelectedObjectOpensItsMenu()
	{
		startWithPacks();
		SkyObject vega = objectNamed("Vega");
		select("Vega");

		View menu = longPressMenu();
		Button info = menu.findViewById(R.id.chartView_showInfoBtn);
		assertEquals("Object Info for Vega", info.getText().toString());
		// Before a telescope counts as connected, the menu's Go To button is hidden; afterwards,
		// clicking it sends Vega's exact coordinates to the telescope.
		assertEquals(View.GONE, menu.findViewById(R.id.chartView_gotoBtn).getVisibility());
		info.performClick();
		assertEquals("Vega", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		longPressMenu().findViewById(R.id.chartView_addToObservingListBtn).performClick();
		// The observing list is kept as a string set under OBSERVING_LIST_KEY in the default
		// shared preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(SkySafariActivity.OBSERVING_LIST_KEY, null).contains("Vega"));

		System.setProperty(Telescope.CONNECTED_PROPERTY, "true");
		longPressMenu().findViewById(R.id.chartView_gotoBtn).performClick();
		assertEquals(vega.lon, Telescope.getTelescopeRA(), 0);
		assertEquals(vega.lat, Telescope.getTelescopeDec(), 0);

		// The button is taken from the menu before the chart is moved away, so its click has to
		// pan all the way back to Vega within 4 s.
		View center = longPressMenu().findViewById(R.id.chartView_centerBtn);
		SkyChart.setChartCenter(0, 0);
		center.performClick();
		idle(4000);
		assertEquals(vega.lon, SkyChart.getCenterLongitude(), 1e-9);
		assertEquals(vega.lat, SkyChart.getCenterLatitude(), 1e-9);
	}

	@Test
	public void aTapInATopCornerOpensItsPanelAndSelectsNothing()
	{
		startWithPacks();
		// Betelgeuse sits under the corner, so a tap that also selected would pick it; the left
		// panel shows the same text as the HUD.
		putUnder(objectNamed("Betelgeuse"), 10, 10);
		tap(10, 10);
		idle(300);
		PopupWindow left = latestPopup();
		assertTrue(left.isShowing());
		assertEquals(activity.hudLine.getText(), ((TextView) left.getContentView()).getText());

		putUnder(objectNamed("Betelgeuse"), chartView.getWidth() - 10, 10);
		tap(chartView.getWidth() - 10, 10);
		idle(300);
		// The right corner opens a second, separate popup, and no object is selected by either
		// tap.
		assertNotSame(left, latestPopup());
		assertTrue(latestPopup().isShowing());
		assertNull(SkyChart.getSelectedObjectID());
	}

	@Test
	public void measuringDragsTheTargetAndAFarTapEndsIt()
	{
		startWithPacks();
		select("Betelgeuse");
		SkyChart.measureFromSelectedObject(true);

		// While measuring, a drag from 400, 500 to 450, 520 puts the measurement target exactly at
		// the finger's last point.
		touch(ACTION_DOWN, 5000, 400, 500);
		touch(ACTION_MOVE, 5020, 450, 520);
		touch(ACTION_UP, 5200, 450, 520);
		MutableDouble x = new MutableDouble();
		MutableDouble y = new MutableDouble();
		SkyChart.getMeasurementTarget(x, y);
		assertEquals(450, x.value, 0);
		assertEquals(520, y.value, 0);

		// A tap 10 px from the target keeps measuring on; a tap far from it turns measuring off.
		tap(460, 530);
		assertTrue(SkyChart.measureFromSelectedObject());
		tap(800, 1000);
		assertFalse(SkyChart.measureFromSelectedObject());
	}

	@Test
	public void theHRDiagramMovesWhenDraggedInsideAndResizesAtAnEdge()
	{
		startWithPacks();
		// The rectangle is set with the flag false and read back with true, in the same units as
		// the touch coordinates.
		SkyChart.setHRDiagramRect(false, 0.25f, 0.25f, 0.5f, 0.5f);
		MutableFloat left = new MutableFloat(), top = new MutableFloat(), width = new MutableFloat(), height = new MutableFloat();
		SkyChart.getHRDiagramRect(true, left, top, width, height);
		float l = left.value, t = top.value, w = width.value, y = t + height.value / 2;

		// The finger moves +50, +30 in all, but the rectangle moves only +40, +30, so the first 10
		// px move before the drag is not applied.
		touch(ACTION_DOWN, 1000, l + w / 2, y);
		touch(ACTION_MOVE, 1020, l + w / 2 + 10, y);
		touch(ACTION_MOVE, 1040, l + w / 2 + 50, y + 30);
		touch(ACTION_UP, 1200, l + w / 2 + 50, y + 30);
		SkyChart.getHRDiagramRect(true, left, top, width, height);
		assertEquals(l + 40, left.value, 1e-3);
		assertEquals(t + 30, top.value, 1e-3);
		assertEquals(w, width.value, 1e-3);

		l = left.value;
		// Grabbing 10 px inside the left edge resizes instead of moving; dragging far to the right
		// stops at MIN_HR_SIZE, with the right edge fixed, so left = l + w − MIN_HR_SIZE.
		touch(ACTION_DOWN, 2000, l + 10, y + 30);
		touch(ACTION_MOVE, 2020, l + 20, y + 30);
		touch(ACTION_MOVE, 2040, l + 600, y + 30);
		touch(ACTION_UP, 2200, l + 600, y + 30);
		SkyChart.getHRDiagramRect(true, left, top, width, height);
		assertEquals(ChartView.MIN_HR_SIZE, width.value, 1e-3);
		assertEquals(l + w - ChartView.MIN_HR_SIZE, left.value, 1e-3);
	}

	@Test
	public void aTouchFirstPopsAFragmentOrHidesTheTimeFlowUnits()
	{
		startWithPacks();
		// With a fragment on the back stack, the tap pops it, leaving the back stack empty.
		activity.getFragmentManager().beginTransaction().add(new CommonFragment(), "info").addToBackStack("info").commit();
		activity.getFragmentManager().executePendingTransactions();
		select("Betelgeuse");
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

		// With the time flow units shown, a tap hides them and selects nothing.
		activity.toggleTimeFlowUnitsView();
		select("Betelgeuse");
		assertFalse(activity.isTimeFlowUnitsViewVisible());
		assertNull(SkyChart.getSelectedObjectID());
	}

	@Test
	public void duringAFineAlignmentATapWarnsInsteadOfSelecting()
	{
		startWithPacks();
		// While fineAlignment is set, a tap shows a "Fine Alignment" alert and nothing is
		// selected.
		activity.scopeController.fineAlignment = true;
		select("Betelgeuse");
		assertEquals("Fine Alignment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(SkyChart.getSelectedObjectID());
	}
}
