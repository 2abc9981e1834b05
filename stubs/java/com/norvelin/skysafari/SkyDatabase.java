// Stand-in for the native sky engine's object database: the chart's objects, read from the chart
// data in the "skydata" asset pack (see SkyChart.refreshAssets).
package com.norvelin.skysafari;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SkyDatabase
{
	static ArrayList<SkyObject> objects = new ArrayList<SkyObject>();
	private static int minType = Integer.MIN_VALUE;
	private static int maxType = Integer.MAX_VALUE;

	// One object a line: the four numbers of its id, its type, number and primary's number, its
	// longitude and latitude in degrees, its radius and distance in AU, and its name.
	static void load(InputStream in) throws IOException
	{
		ArrayList<SkyObject> loaded = new ArrayList<SkyObject>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			String[] fields = line.trim().split("\\s+", 12);
			if (fields.length < 12 || fields[0].startsWith("#"))
				continue;
			SkyObject object = new SkyObject(loaded.size() + 1);
			object.type = Integer.parseInt(fields[4]);
			object.number = Integer.parseInt(fields[5]);
			object.primary = Integer.parseInt(fields[6]);
			object.lon = AstroLib.DEG_TO_RAD(Double.parseDouble(fields[7]));
			object.lat = AstroLib.DEG_TO_RAD(Double.parseDouble(fields[8]));
			object.radius = Double.parseDouble(fields[9]);
			object.distance = Double.parseDouble(fields[10]);
			object.name = fields[11];
			object.id = new SkyObjectID(Long.parseLong(fields[0]), Long.parseLong(fields[1]), Long.parseLong(fields[2]),
										Long.parseLong(fields[3]), object.name, object.type);
			loaded.add(object);
		}
		objects = loaded;
	}

	public static SkyObject getSkyObject(SkyObjectID id)
	{
		for (SkyObject object: objects)
			if (SkyObjectID.skyObjectIDsEqual(object.id, id))
				return object;
		return null;
	}

	public static Planet getPlanet(int number, long cSkyChartPtr)
	{
		for (SkyObject object: objects)
			if (object.type == SkyObject.TYPE_PLANET && object.number == number)
				return new Planet(object.cSkyObjectPtr);
		return null;
	}

	public static Planet getFeaturePlanet(long featurePtr)
	{
		return getPlanet(SkyObject.at(featurePtr).primary, SkyChart.getCSkyChartPtr());
	}

	public static void setTypeFilter(int min, int max)
	{
		minType = min;
		maxType = max;
	}

	public static void clearAllFilters()
	{
		setTypeFilter(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	// The objects whose id starts with the file's number and that pass the type filter.
	public static int findSkyObjectsInFile(int file, SkyObjectID[] ids, int max)
	{
		int n = 0;
		for (SkyObject object: objects)
			if (n < max && object.id.numbers[0] == file && object.type >= minType && object.type <= maxType)
				ids[n++] = object.id.copy();
		return n;
	}
}
