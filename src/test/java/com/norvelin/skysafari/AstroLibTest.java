/*
 * Unit tests for AstroLib's angle helpers: wrapping into [0, 2π) and [-π, π), angular separation
 * on the sphere, conversion from rectangular to spherical coordinates, and HUGE_VAL surviving a
 * cast to float. Each assertion pins a boundary case where a slightly wrong formula would show,
 * such as a value just below zero, a point on a pole or a one-arcsecond gap.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AstroLibTest
{
	/**
	 * 1e-12 radians is about 2e-7 arcseconds; assertions that need exact or tighter results pass
	 * their own delta.
	 */
	private static final double E = 1e-12;

	@Test
	public void anglesWrapAtTheirEdges()
	{
		assertEquals(0.0, AstroLib.Mod2Pi(AstroLib.TWO_PI), E);
		// -1e-17 is far below the spacing of doubles near 2π (about 8.9e-16), so adding 2π gives
		// exactly 2π; the result must still fold to exactly 0, never to 2π.
		assertEquals(0.0, AstroLib.Mod2Pi(-1e-17), 0.0);
		assertEquals(AstroLib.TWO_PI - 0.5, AstroLib.Mod2Pi(-0.5), E);
		assertEquals(1.0, AstroLib.Mod2Pi(1.0 + 3 * AstroLib.TWO_PI), E);
		assertTrue(AstroLib.Mod2Pi(-1e-17) < AstroLib.TWO_PI);

		// The upper end of ModPi's range is open, so π itself wraps to -π and 1.5π wraps to -π/2.
		assertEquals(-AstroLib.PI, AstroLib.ModPi(AstroLib.PI), E);
		assertEquals(-AstroLib.HALF_PI, AstroLib.ModPi(1.5 * AstroLib.PI), E);
		assertEquals(0.5, AstroLib.ModPi(0.5 - AstroLib.TWO_PI), E);
	}

	@Test
	public void separationIsTheAngleBetweenTwoPoints()
	{
		assertEquals(AstroLib.HALF_PI, AstroLib.Separation(0, 0, AstroLib.HALF_PI, 0), E);
		assertEquals(AstroLib.PI, AstroLib.Separation(0, AstroLib.HALF_PI, 1.0, -AstroLib.HALF_PI), E);
		// across longitude 0, and the same at any longitude on a pole
		assertEquals(0.02, AstroLib.Separation(AstroLib.TWO_PI - 0.01, 0, 0.01, 0), E);
		assertEquals(0.0, AstroLib.Separation(0.3, AstroLib.HALF_PI, 2.0, AstroLib.HALF_PI), E);
		// One arcsecond must come back to within 1e-15, so the separation formula has to keep its
		// precision at very small angles.
		assertEquals(AstroLib.RAD_PER_ARCSEC, AstroLib.Separation(1.0, 0.2, 1.0, 0.2 + AstroLib.RAD_PER_ARCSEC), 1e-15);
	}

	@Test
	public void rectangularToSpherical()
	{
		MutableDouble lon = new MutableDouble();
		MutableDouble lat = new MutableDouble();
		MutableDouble rad = new MutableDouble();

		// (0, -2, 0) lies on the negative y axis, and its longitude is expected as 3π/2, not -π/2,
		// so longitudes come back in [0, 2π).
		AstroLib.AAXYZToSpherical(0, -2, 0, lon, lat, rad);
		assertEquals(1.5 * AstroLib.PI, lon.value, E);
		assertEquals(0.0, lat.value, E);
		assertEquals(2.0, rad.value, E);

		// With x = y = 1 and z = √2 the radius is 2, giving latitude asin(√2/2) = π/4; null for
		// the radius output checks that it may be skipped.
		AstroLib.AAXYZToSpherical(1, 1, Math.sqrt(2), lon, lat, null);
		assertEquals(AstroLib.PI / 4, lon.value, E);
		assertEquals(AstroLib.PI / 4, lat.value, E);

		// Longitude has no meaning on a pole; the expected value there is 0.
		AstroLib.AAXYZToSpherical(0, 0, -3, lon, lat, rad);
		assertEquals(0.0, lon.value, E);
		assertEquals(-AstroLib.HALF_PI, lat.value, E);
		assertEquals(3.0, rad.value, E);
	}

	@Test
	public void hugeValMarksAnUnsetPointAsFloatToo()
	{
		assertTrue((float) AstroLib.HUGE_VAL() == AstroLib.HUGE_VAL());
		// 0.0016666…° is 6 arcseconds, so its radian value is π/180 × 6/3600.
		assertEquals(Math.PI / 180 * 6 / 3600, AstroLib.DEG_TO_RAD(0.0016666666666666668), E);
	}
}
