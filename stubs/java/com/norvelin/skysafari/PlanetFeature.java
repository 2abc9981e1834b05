// Stand-in for the native sky engine's record of a feature on a planet (see SkyObject).
package com.norvelin.skysafari;

public class PlanetFeature extends SkyObject
{
	PlanetFeature(long cSkyObjectPtr)
	{
		super(cSkyObjectPtr);
	}

	// The feature's longitude and latitude on its planet.
	public void getFeatureLonLat(long cSkyObjectPtr, long planetPtr, MutableDouble lon, MutableDouble lat)
	{
		lon.value = at(cSkyObjectPtr).lon;
		lat.value = at(cSkyObjectPtr).lat;
	}
}
