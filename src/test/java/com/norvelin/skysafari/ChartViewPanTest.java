/*
 * Tests of ChartView's pans, run on the fixture's activity with the packs loaded: an animated pan
 * to the selected object, flights in orbit mode that change the home object or return to Earth,
 * locking onto and following a connected telescope, and saving the next rendered frame as a
 * bitmap. Animated pans are checked twice: once partway, when the chart must not yet be on the
 * target, and again after idling long enough for the pan to end.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

public class ChartViewPanTest extends AppFixture
{
	/**
	 * Both coordinates are compared in radians, to within 1e-9.
	 */
	void assertCentredOn(double lon, double lat)
	{
		assertEquals(lon, SkyChart.getCenterLongitude(), 1e-9);
		assertEquals(lat, SkyChart.getCenterLatitude(), 1e-9);
	}

	@Test
	public void aPanToTheSelectedObjectTakesTimeUnlessNotAnimated()
	{
		startWithPacks();
		SkyObject sirius = objectNamed("Sirius");
		SkyChart.setSelectedObject(sirius.id);
		// A null id with animation on pans in the sky view; after 500 ms the centre must still be
		// more than 1e-3 rad from Sirius.
		chartView.startPanToSelectedObject(null, true);
		idle(500);
		assertNotEquals(sirius.lon, SkyChart.getCenterLongitude(), 1e-3);
		// The wait allows 33 ms for each of up to MAX_PAN_STEPS steps, so the pan has surely
		// ended.
		idle(ChartView.MAX_PAN_STEPS * 33);
		assertCentredOn(sirius.lon, sirius.lat);
		assertFalse(SkyChart.inOrbitMode());

		SkyObject vega = objectNamed("Vega");
		SkyChart.setSelectedObject(vega.id);
		// Without animation the chart is already centred on Vega when the call returns, with no
		// idling.
		chartView.startPanToSelectedObject(null, false);
		assertCentredOn(vega.lon, vega.lat);
	}

	@Test
	public void inOrbitModeAPanMovesHomeAndANullIdFliesBackToEarth()
	{
		startWithPacks();
		SkyChart.setSelectedObject(idOf("Mars"));
		// Passing a solar-system object's id, rather than null, switches the chart into orbit
		// mode.
		chartView.startPanToSelectedObject(idOf("Mars"), false);
		assertTrue(SkyChart.inOrbitMode());

		SkyObject jupiter = objectNamed("Jupiter");
		SkyChart.setSelectedObject(jupiter.id);
		chartView.startPanToSelectedObject(jupiter.id, true);
		idle(1000);
		// One second in, the home offset has not yet reached four Jupiter radii; eight seconds in,
		// Jupiter is home at exactly that distance.
		assertNotEquals(4 * jupiter.radius, SkyChart.getHomeOffsetDistance(), 1e-12);
		idle(7000);
		assertEquals("Jupiter", SkyChart.getSkyObjectName(SkyChart.getHomeObjectID(), false));
		assertEquals(4 * jupiter.radius, SkyChart.getHomeOffsetDistance(), 1e-12);
		assertTrue(activity.hudLine.getText().toString().contains("Jupiter"));

		// in coordinate system 5, which the flight to the top level leaves for 3
		SkyChart.setCoordinates(5);
		chartView.startPanToSelectedObject(null, true);
		// These checks come before any idling: the switch to coordinate system 3 and Earth as home
		// happen at once, and only leaving orbit mode takes the following seven seconds.
		assertEquals(3, SkyChart.getCoordinates());
		assertEquals("Earth", SkyChart.getSkyObjectName(SkyChart.getHomeObjectID(), false));
		idle(7000);
		assertFalse(SkyChart.inOrbitMode());
		// Back in the sky view, the HUD no longer shows a distance in AU.
		assertFalse(activity.hudLine.getText().toString().contains("AU"));
	}

	@Test
	public void aPanToTheTelescopeLocksOnItAndFollowsIt()
	{
		// The property is set before startWithPacks, so the telescope counts as connected from the
		// start.
		System.setProperty(Telescope.CONNECTED_PROPERTY, "true");
		startWithPacks();
		SkyObject vega = objectNamed("Vega");
		SkyObject sirius = objectNamed("Sirius");
		Telescope.slewToRADec(vega.lon, vega.lat);

		// a touch cuts the pan short; a pan to an object then ends on the object
		chartView.startPanToTelescope();
		idle(500);
		tap(centerX(), centerY());
		SkyChart.setSelectedObject(sirius.id);
		chartView.startPanToSelectedObject(null, true);
		idle(4000);
		assertCentredOn(sirius.lon, sirius.lat);

		chartView.startPanToTelescope();
		idle(4000);
		assertCentredOn(vega.lon, vega.lat);

		// No new pan is started here: one SCOPE_TICK plus a 100 ms margin is enough for the chart
		// to follow the telescope to Sirius.
		Telescope.slewToRADec(sirius.lon, sirius.lat);
		idle(SkySafariActivity.SCOPE_TICK + 100);
		assertCentredOn(sirius.lon, sirius.lat);
	}

	@Test
	public void theSnapshotIsTheNextFrameSavedToTheGallery() throws Exception
	{
		startWithPacks();
		// a GL that reads back opaque red pixels
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// glReadPixels' seventh argument is the pixel buffer; filling its backing array
				// sets every pixel read back, and all other GL calls are ignored.
				if (method.getName().equals("glReadPixels"))
					Arrays.fill(((IntBuffer) args[6]).array(), Integer.reverseBytes(0xff0000ff));
				return null;
			}
		});
		// One array lets the anonymous listener hand back both results; saved[1] stays null until
		// the listener is called.
		final String[] saved = new String[2];
		chartView.buildBitmapCache(new ChartView.BitmapBuiltListener()
		{
			public void onBitmapBuilt(String photoUrl, boolean success)
			{
				saved[0] = photoUrl;
				saved[1] = String.valueOf(success);
			}
		});
		// One frame is drawn with the proxy GL; the bitmap is saved asynchronously, so the loop
		// alternately sleeps and idles in 20 ms steps, up to 250 times (about 5 s), until the
		// listener reports.
		chartView.renderer.onDrawFrame(gl);
		for (int i = 0; i < 250 && saved[1] == null; i++)
		{
			Thread.sleep(20);
			idle(20);
		}

		assertEquals("true", saved[1]);
		assertNotNull(saved[0]);
		// The read-back pixels must reach the cached bitmap as opaque red, ARGB 0xffff0000.
		assertEquals(0xffff0000, chartView.renderer.getBitmapCache().getPixel(0, 0));
	}
}
