package com.norvelin.skysafari;

//----------------------------------------------------------------------------
//
//	Overview:
//
//      Angle constants and the spherical-geometry routines that the chart
//      view uses. Angles are in radians.
//
//----------------------------------------------------------------------------

public class AstroLib
{
	public static final double PI = Math.PI;
	public static final double HALF_PI = Math.PI / 2.0;
	public static final double TWO_PI = Math.PI * 2.0;
	public static final double RAD_PER_ARCSEC = Math.PI / 648000.0;

	// As C's HUGE_VAL: the value that marks a point as unset.
	public static double HUGE_VAL()
	{
		return Double.POSITIVE_INFINITY;
	}

	public static double DEG_TO_RAD(double degrees)
	{
		return degrees * PI / 180.0;
	}

	// Reduces an angle to the range 0 to 2π, 0 included and 2π not.
	public static double Mod2Pi(double x)
	{
		x -= TWO_PI * Math.floor(x / TWO_PI);
		return (x >= TWO_PI) ? 0.0 : x;
	}

	// Reduces an angle to the range −π to π, −π included and π not.
	public static double ModPi(double x)
	{
		x = Mod2Pi(x);
		return (x >= PI) ? x - TWO_PI : x;
	}

	// The angle between two points on the sphere, from 0 to π.
	public static double Separation(double lon1, double lat1, double lon2, double lat2)
	{
		double dLon = lon2 - lon1;
		double a = Math.cos(lat2) * Math.sin(dLon);
		double b = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double c = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon);
		return Math.atan2(Math.sqrt(a * a + b * b), c);
	}

	// Converts rectangular coordinates to longitude (0 to 2π), latitude and radius. The radius
	// may be null when it is not wanted. The origin gives all three 0.
	public static void AAXYZToSpherical(double x, double y, double z, MutableDouble lon, MutableDouble lat, MutableDouble rad)
	{
		double rxy = Math.sqrt(x * x + y * y);

		lon.value = (rxy == 0.0) ? 0.0 : Mod2Pi(Math.atan2(y, x));
		lat.value = (rxy == 0.0 && z == 0.0) ? 0.0 : Math.atan2(z, rxy);
		if (rad != null)
			rad.value = Math.sqrt(rxy * rxy + z * z);
	}
}
