// Stand-in for the native sky engine and renderer, which these machines don't have. It holds the
// chart's state in fields, maps the chart with a plain flat projection about its centre (the
// chart's width spans the field angle), and takes its objects from the chart data in the asset
// packs. It computes no astronomy: coordinate conversions leave values as they are, and drawing a
// frame only marks the chart computed.
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class SkyChart
{
	static final String OBJECTS_PATH = "skydata/objects.txt";
	// How near, in pixels, a point must be to an object to select it.
	static final double SELECT_RADIUS = 40.0;

	private static SkyChart chart;

	private int width;
	private int height;
	private double centerLon = AstroLib.HALF_PI;
	private double centerLat;
	private double fieldAngle = AstroLib.DEG_TO_RAD(60.0);
	private int coordinates = 3;
	private int projection = 3;
	private boolean horizontalFlip;
	private boolean verticalFlip;
	private boolean drawFast;
	private boolean needsComputation;
	private boolean skyBoxAutoZoom;
	private SkyObjectID selectedObjectID;
	private boolean selectedObjectLocked;
	private boolean telescopeLocked;
	private double telescopeLon;
	private double telescopeLat;
	private SkyObjectID homeObjectID;
	private boolean homeObjectLocked;
	private double homeOffsetLon;
	private double homeOffsetLat;
	private double homeOffsetDst;
	private boolean measureFromSelectedObject;
	private double measurementTargetX = AstroLib.HUGE_VAL();
	private double measurementTargetY = AstroLib.HUGE_VAL();
	// left, top, width and height, as fractions of the chart's size; null while hidden
	private float[] hrDiagramRect;
	private SkyObjectID[] hilitedObjects = new SkyObjectID[0];
	private float[] hilitedObjectColor = new float[3];
	private boolean drawHilitedObjectCircles;
	private boolean drawHilitedObjectLabels;

	// A new, empty chart: its objects come with refreshAssets.
	public static void createChart()
	{
		chart = new SkyChart();
		SkyDatabase.objects.clear();
	}

	public static long getCSkyChartPtr()
	{
		return (chart == null) ? 0 : 1;
	}

	public static void refreshAssets(Activity activity)
	{
		AssetPack assetPack = AssetPack.getInstance();
		AssetFileDescriptor afd = (assetPack == null) ? null : assetPack.openFd(OBJECTS_PATH);
		if (afd == null)
			return;
		try (InputStream in = afd.createInputStream())
		{
			SkyDatabase.load(in);
			chart.needsComputation = true;
		}
		catch (IOException e)
		{
			Log.d("SkyChart", "refreshAssets: " + e);
		}
	}

	public static boolean isUsingGLES2() { return true; }
	public static void setChartSize(int width, int height) { chart.width = width; chart.height = height; }
	public static int loadShaders() { return 1; }
	public static void drawChart() { chart.needsComputation = false; }
	public static void setDrawFast(boolean drawFast) { chart.drawFast = drawFast; }
	public static void setNeedsComputation(boolean needsComputation) { chart.needsComputation = needsComputation; }
	public static void setSkyBoxAutoZoom(boolean autoZoom) { chart.skyBoxAutoZoom = autoZoom; }
	public static void freeHiddenSkyDataFileRegions() { }
	public static void freeHiddenSkyDataFileRegions(int regions) { }

	public static double getCenterLongitude() { return chart.centerLon; }
	public static double getCenterLatitude() { return chart.centerLat; }
	public static double getFieldAngle() { return chart.fieldAngle; }
	public static void setFieldAngle(double fieldAngle) { chart.fieldAngle = fieldAngle; }
	public static int getCoordinates() { return chart.coordinates; }
	public static void setCoordinates(int coordinates) { chart.coordinates = coordinates; }
	public static int getProjection() { return chart.projection; }
	public static boolean getHorizontalFlip() { return chart.horizontalFlip; }
	public static boolean getVerticalFlip() { return chart.verticalFlip; }

	public static void setChartCenter(double lon, double lat)
	{
		chart.centerLon = lon;
		chart.centerLat = lat;
	}

	public static void getChartCenter(MutableDouble lon, MutableDouble lat)
	{
		lon.value = chart.centerLon;
		lat.value = chart.centerLat;
	}

	public static void convertCoordinates(int from, int to, double lon, double lat, MutableDouble toLon, MutableDouble toLat)
	{
		toLon.value = lon;
		toLat.value = lat;
	}

	public static void convertCoordinatesXYZ(int from, int to, XYZ xyz, XYZ toXYZ)
	{
		toXYZ.x = xyz.x;
		toXYZ.y = xyz.y;
		toXYZ.z = xyz.z;
	}

	// The projection: pixels from the centre times the field angle over the width.
	private static double radiansPerPixel()
	{
		return chart.fieldAngle / chart.width;
	}

	public static double radiansToPixels(double radians)
	{
		return radians / radiansPerPixel();
	}

	public static boolean chartHVToLonLat(float h, float v, LonLat lonLat)
	{
		if (chart.width == 0)
			return false;
		lonLat.lon = AstroLib.Mod2Pi(chart.centerLon - (chart.horizontalFlip ? -1 : 1) * (h - chart.width / 2.0) * radiansPerPixel());
		lonLat.lat = chart.centerLat - (chart.verticalFlip ? -1 : 1) * (v - chart.height / 2.0) * radiansPerPixel();
		return true;
	}

	public static boolean chartHVToFundamentalXYZ(float h, float v, XYZ xyz)
	{
		LonLat lonLat = new LonLat();
		if (!chartHVToLonLat(h, v, lonLat))
			return false;
		xyz.x = Math.cos(lonLat.lat) * Math.cos(lonLat.lon);
		xyz.y = Math.cos(lonLat.lat) * Math.sin(lonLat.lon);
		xyz.z = Math.sin(lonLat.lat);
		return true;
	}

	// The planet fills the view: every direction meets it.
	public static boolean computePlanetPointFromDirection(XYZ direction, long planetPtr, XYZ point)
	{
		convertCoordinatesXYZ(0, 0, direction, point);
		return true;
	}

	// How far, in pixels, an object is from a point of the chart.
	private static double pixelsToObject(SkyObject object, float h, float v)
	{
		double dh = (chart.horizontalFlip ? -1 : 1) * AstroLib.ModPi(object.lon - chart.centerLon) / radiansPerPixel() + (h - chart.width / 2.0);
		double dv = (chart.verticalFlip ? -1 : 1) * (object.lat - chart.centerLat) / radiansPerPixel() + (v - chart.height / 2.0);
		return Math.sqrt(dh * dh + dv * dv);
	}

	public static boolean selectObjectNearPoint(float h, float v)
	{
		SkyObject nearest = null;
		double nearestPixels = SELECT_RADIUS;
		for (SkyObject object: SkyDatabase.objects)
		{
			double pixels = pixelsToObject(object, h, v);
			if (pixels < nearestPixels)
			{
				nearest = object;
				nearestPixels = pixels;
			}
		}
		if (nearest != null)
			chart.selectedObjectID = nearest.id.copy();
		return nearest != null;
	}

	public static boolean pointInSelectedObject(float h, float v)
	{
		SkyObject selected = getSelectedObject();
		return selected != null && pixelsToObject(selected, h, v) < SELECT_RADIUS;
	}

	public static boolean inGraphRect(float h, float v) { return false; }
	public static void dragSkyGraph(float dh, float dv) { }
	public static void zoomSkyGraph(float scale) { }

	public static SkyObject getSelectedObject() { return SkyDatabase.getSkyObject(chart.selectedObjectID); }
	public static SkyObjectID getSelectedObjectID() { return (chart.selectedObjectID == null) ? null : chart.selectedObjectID.copy(); }
	public static void setSelectedObject(SkyObjectID id) { chart.selectedObjectID = (id == null) ? null : id.copy(); }
	public static void setSelectedObjectLocked(boolean locked) { chart.selectedObjectLocked = locked; }
	public static void setTelescopeLocked(boolean locked) { chart.telescopeLocked = locked; }

	public static String getSkyObjectName(SkyObjectID id, boolean shortName)
	{
		SkyObject object = SkyDatabase.getSkyObject(id);
		return (object != null) ? object.name : (id != null && id.name != null) ? id.name : "";
	}

	public static boolean getObjectCoordinates(long cSkyObjectPtr, int coordinates, MutableDouble lon, MutableDouble lat)
	{
		SkyObject object = SkyObject.at(cSkyObjectPtr);
		if (object == null)
			return false;
		lon.value = object.lon;
		lat.value = object.lat;
		return true;
	}

	public static void centerObject(SkyObjectID id)
	{
		SkyObject object = SkyDatabase.getSkyObject(id);
		if (object != null)
			setChartCenter(object.lon, object.lat);
	}

	// Where the chart marks the telescope; a locked telescope keeps the chart centred on it.
	public static void setTelescopeCoordinates(double lon, double lat)
	{
		chart.telescopeLon = lon;
		chart.telescopeLat = lat;
		if (chart.telescopeLocked)
			centerTelescope();
	}

	public static void centerTelescope()
	{
		setChartCenter(chart.telescopeLon, chart.telescopeLat);
	}

	// Orbit mode is on while there is a home object: the chart is seen from near it.
	public static boolean inOrbitMode() { return chart.homeObjectID != null; }
	public static SkyObject getHomeObject() { return SkyDatabase.getSkyObject(chart.homeObjectID); }
	public static SkyObjectID getHomeObjectID() { return (chart.homeObjectID == null) ? null : chart.homeObjectID.copy(); }
	public static void setHomeObjectID(SkyObjectID id) { chart.homeObjectID = SkyObjectID.isNullSkyObjectID(id) ? null : id.copy(); }
	public static boolean getHomeObjectLocked() { return chart.homeObjectLocked; }
	public static void setHomeObjectLocked(boolean locked) { chart.homeObjectLocked = locked; }
	public static double getHomeOffsetLongitude() { return chart.homeOffsetLon; }
	public static double getHomeOffsetLatitude() { return chart.homeOffsetLat; }
	public static double getHomeOffsetDistance() { return chart.homeOffsetDst; }

	public static void newHomeObjectID(SkyObjectID id)
	{
		setHomeObjectID(id);
		chart.homeObjectLocked = true;
	}

	public static void setHomeOffset(double lon, double lat, double distance)
	{
		chart.homeOffsetLon = lon;
		chart.homeOffsetLat = lat;
		chart.homeOffsetDst = distance;
	}

	public static double getMagnifiedRadiusAU(long cSkyObjectPtr)
	{
		return SkyObject.at(cSkyObjectPtr).radius;
	}

	public static void getOffsetFromHomePlanet(long cSkyObjectPtr, MutableDouble lon, MutableDouble lat)
	{
		getObjectCoordinates(cSkyObjectPtr, chart.coordinates, lon, lat);
	}

	// The home object's distance is the viewer's distance from it.
	public static void computePlanetEphemeris(long cSkyObjectPtr)
	{
		SkyObject home = getHomeObject();
		if (home != null && home.cSkyObjectPtr == cSkyObjectPtr)
			home.distance = chart.homeOffsetDst;
	}

	public static boolean measureFromSelectedObject() { return chart.measureFromSelectedObject; }

	public static void measureFromSelectedObject(boolean measure)
	{
		chart.measureFromSelectedObject = measure;
		setMeasurementTarget(AstroLib.HUGE_VAL(), AstroLib.HUGE_VAL());
	}

	public static void getMeasurementTarget(MutableDouble h, MutableDouble v)
	{
		h.value = chart.measurementTargetX;
		v.value = chart.measurementTargetY;
	}

	public static void setMeasurementTarget(double h, double v)
	{
		chart.measurementTargetX = h;
		chart.measurementTargetY = v;
	}

	public static boolean getHRDiagramVisible() { return chart.hrDiagramRect != null; }

	public static boolean isPointInHRDiagram(float h, float v)
	{
		MutableFloat left = new MutableFloat(), top = new MutableFloat(), width = new MutableFloat(), height = new MutableFloat();
		getHRDiagramRect(true, left, top, width, height);
		return getHRDiagramVisible() && h >= left.value && h <= left.value + width.value && v >= top.value && v <= top.value + height.value;
	}

	// In pixels, or as fractions of the chart's size.
	public static void getHRDiagramRect(boolean inPixels, MutableFloat left, MutableFloat top, MutableFloat width, MutableFloat height)
	{
		float[] rect = (chart.hrDiagramRect == null) ? new float[4] : chart.hrDiagramRect;
		float w = inPixels ? chart.width : 1, h = inPixels ? chart.height : 1;
		left.value = rect[0] * w;
		top.value = rect[1] * h;
		width.value = rect[2] * w;
		height.value = rect[3] * h;
	}

	public static void setHRDiagramRect(boolean inPixels, float left, float top, float width, float height)
	{
		float w = inPixels ? chart.width : 1, h = inPixels ? chart.height : 1;
		chart.hrDiagramRect = new float[] { left / w, top / h, width / w, height / h };
	}

	public static void setHilitedObjectColor(float red, float green, float blue) { chart.hilitedObjectColor = new float[] { red, green, blue }; }
	public static void setHilitedObjects(SkyObjectID[] ids, int n) { chart.hilitedObjects = java.util.Arrays.copyOf(ids, n); }
	public static void setDrawHilitedObjectCircles(boolean draw) { chart.drawHilitedObjectCircles = draw; }
	public static void setDrawHilitedObjectLabels(boolean draw) { chart.drawHilitedObjectLabels = draw; }
}
