// Stand-in for the telescope connection, a device these machines don't have: a mount that starts
// disconnected, is connected while the system property telescope.connected is "true", and slews
// at once.
package com.norvelin.skysafari;

public class Telescope
{
	public static final String CONNECTED_PROPERTY = "telescope.connected";

	private static double ra;
	private static double dec;

	public static boolean isTelescopeOpen()
	{
		return Boolean.getBoolean(CONNECTED_PROPERTY);
	}

	public static double getTelescopeRA()
	{
		return ra;
	}

	public static double getTelescopeDec()
	{
		return dec;
	}

	// Points the mount at the RA and Dec in radians; false when no telescope is connected.
	public static boolean slewToRADec(double newRA, double newDec)
	{
		if (!isTelescopeOpen())
			return false;
		ra = newRA;
		dec = newDec;
		return true;
	}
}
