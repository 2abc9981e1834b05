package com.norvelin.skysafari;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//----------------------------------------------------------------------------
//
//	Overview:
//
//      The ChartViewRenderer draws the star chart through SkyChart on the
//      GL thread, and on request reads a frame back into a bitmap.
//
//----------------------------------------------------------------------------

public class ChartViewRenderer implements GLSurfaceView.Renderer
{
	int shadersID;
	boolean readyToDraw;

	SkySafariActivity skySafari;
	ChartView chartView;

	private int width;
	private int height;
	private boolean bitmapCacheWanted;
	private Bitmap bitmapCache;

	public ChartViewRenderer(SkySafariActivity skySafari, ChartView chartView)
	{
		this.skySafari = skySafari;
		this.chartView = chartView;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// a new surface needs the shaders again
		shadersID = 0;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		synchronized(this)
		{
			this.width = width;
			this.height = height;
			SkyChart.setChartSize(width, height);
			readyToDraw = true;
		}
		chartView.setNeedsDisplay();
	}

	public void onDrawFrame(GL10 gl)
	{
		synchronized(this)
		{
			if (shadersID == 0)
				shadersID = SkyChart.loadShaders();

			SkyChart.drawChart();

			if (bitmapCacheWanted)
			{
				bitmapCacheWanted = false;
				bitmapCache = readPixels(gl);
			}
		}
	}

	// The next frame drawn is kept as a bitmap, which getBitmapCache returns from then on.
	public synchronized void buildBitmapCache()
	{
		bitmapCache = null;
		bitmapCacheWanted = true;
	}

	public synchronized Bitmap getBitmapCache()
	{
		return bitmapCache;
	}

	// GL gives rows bottom up, each pixel as R, G, B, A bytes; a Bitmap wants rows top down and
	// ARGB ints.
	private Bitmap readPixels(GL10 gl)
	{
		IntBuffer buffer = IntBuffer.allocate(width * height);
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

		int[] glPixels = buffer.array();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int p = Integer.reverseBytes(glPixels[y * width + x]);
				pixels[(height - 1 - y) * width + x] = (p >>> 8) | (p << 24);
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
