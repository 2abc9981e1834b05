// Stand-in for the native sky engine's planet record (see SkyObject).
package com.norvelin.skysafari;

public class Planet extends SkyObject
{
	Planet(long cSkyObjectPtr)
	{
		super(cSkyObjectPtr);
	}

	public static Planet getPlanet(SkyObject object)
	{
		return (object == null) ? null : GetPlanetPtr(object.cSkyObjectPtr);
	}

	// In AU, from the viewer; SkyChart.computePlanetEphemeris brings it up to date.
	public double getDistance(long cSkyObjectPtr)
	{
		return at(cSkyObjectPtr).distance;
	}
}
