// Stand-in for the native sky engine's object: cSkyObjectPtr numbers an object of the chart data
// that SkyDatabase holds, and the methods that take a pointer read that object.
package com.norvelin.skysafari;

public class SkyObject
{
	public static final int TYPE_PLANET = 1;
	public static final int TYPE_MOON = 2;
	public static final int TYPE_SATELLITE = 3;
	static final int TYPE_FEATURE = 4;

	public long cSkyObjectPtr;

	SkyObjectID id;
	String name;
	int type;
	int number;
	int primary;
	double lon;
	double lat;
	double radius;
	double distance;

	SkyObject(long cSkyObjectPtr)
	{
		this.cSkyObjectPtr = cSkyObjectPtr;
	}

	static SkyObject at(long cSkyObjectPtr)
	{
		return (cSkyObjectPtr > 0 && cSkyObjectPtr <= SkyDatabase.objects.size()) ? SkyDatabase.objects.get((int)cSkyObjectPtr - 1) : null;
	}

	// A planet's or a moon's record, or null.
	public static Planet GetPlanetPtr(long cSkyObjectPtr)
	{
		SkyObject object = at(cSkyObjectPtr);
		return (object != null && (object.type == TYPE_PLANET || object.type == TYPE_MOON)) ? new Planet(cSkyObjectPtr) : null;
	}

	// A feature's record (a crater or a mountain on a planet), or null.
	public static PlanetFeature GetPlanetFeaturePtr(long cSkyObjectPtr)
	{
		SkyObject object = at(cSkyObjectPtr);
		return (object != null && object.type == TYPE_FEATURE) ? new PlanetFeature(cSkyObjectPtr) : null;
	}

	public int getType(long cSkyObjectPtr)
	{
		return at(cSkyObjectPtr).type;
	}

	public int getNumber(long cSkyObjectPtr)
	{
		return at(cSkyObjectPtr).number;
	}

	public int getPrimaryPlanet(long cSkyObjectPtr)
	{
		return at(cSkyObjectPtr).primary;
	}
}
