/*
 * Checks a first start: the activity becomes the current instance, the chart is shown, and a
 * progress dialog titled for both packs stays up while they download.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends AppFixture
{
	@Test
	public void startShowsTheChartAndMonitorsTheDownload()
	{
		start();

		assertSame(activity, SkySafariActivity.currentInstance);
		assertTrue(chartView.isShown());
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		assertEquals("Downloading 2 data packs", shadowOf(progress).getTitle());
	}
}
