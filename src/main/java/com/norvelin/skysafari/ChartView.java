/*
 * Shows the sky chart on an OpenGL surface that a ChartViewRenderer redraws only when asked, and
 * turns touches into chart actions: tap to select, drag to pan with momentum, pinch to zoom,
 * measuring, moving and resizing the HR diagram, and a long-press menu. onTouchEvent changes
 * SkyChart state inside synchronized(renderer) and then calls setNeedsDisplay, which requests a
 * frame only once both the activity and the renderer are ready. Four Handler timers, each paired
 * with a running flag, drive animation: pan steps every 33 ms, momentum, delayed selection and the
 * long press. The start methods fill the pan start and delta fields, the timer tasks ease between
 * them, and the stop methods apply the end state and reset them to zero.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.Date;
import java.util.Random;

public class ChartView extends GLSurfaceView implements Constants
{
//----------------------------------------------------------------------------
//
//	Overview:
//
//      The ChartView renders the star chart through a ChartViewRenderer
//      and handles the touch events that control selecting, panning,
//      zooming and measuring.
//  
//----------------------------------------------------------------------------

	private static final boolean NEW_ZOOM = false;
    /**
     * Decay rate per second of the fling speed in showMomentum: speed is multiplied by exp(-8 ×
     * seconds), so it halves about every 0.087 s.
     */
    static final float FRICTION_CONSTANT = 8.0f;
    static final float DEFAULT_HOME_DISTANCE = 1.5f;
    static final float DEFAULT_STAR_MAG = 4.8f;
    /**
     * Milliseconds a tap waits in measurement mode before selecting, so a second tap can arrive
     * first.
     */
    static final long  DOUBLE_CLICK_DELAY = 250;
    /**
     * Milliseconds a finger must stay down before the long-press menu opens.
     */
    static final long  LONG_PRESS_DELAY   = 1000;
    /**
     * Pixel band inside each HR diagram edge where a touch resizes instead of moving it.
     */
    static final int   RESIZE_AREA_WIDTH  = 75;
    /**
     * Upper bound in seconds on a pan; pans to a different home object may take twice this.
     */
    static final float MAX_PAN_LENGTH     = 3.0f;
    static final int   MAX_PAN_STEPS      = 90;
    /**
     * Smallest HR diagram width or height in pixels that an edge drag may leave.
     */
    static final int   MIN_HR_SIZE        = 300;
    
    /**
     * Display scaledDensity, used to turn pixel thresholds into density-independent ones.
     */
    private float scaleFactor;
    /**
     * Where the current gesture began; also the anchor for the long-press menu and the measurement
     * target.
     */
    private float initialTouchPointX;
    private float initialTouchPointY;
    /**
     * Previous pointer positions for incremental drag and pinch steps. Zero means "no previous
     * point", so ACTION_MOVE skips the first step after they are reset in ACTION_UP.
     */
    private float oldTouchPoint1X;
    private float oldTouchPoint1Y;
    private float oldTouchPoint2X;
    private float oldTouchPoint2Y;
    /**
     * Where the finger lifted; selectObject looks for an object near this point, possibly after a
     * delay.
     */
    private float eventUpX;
    private float eventUpY;
    /**
     * Event time of the last touch event handled, used to turn a drag step into a speed.
     */
    private long lastEventTimeStamp;
    /**
     * Chart center speed in radians per second from the last drag step, consumed and decayed by
     * showMomentum.
     */
    private double deltaLatPerSec;
    private double deltaLonPerSec;
    /**
     * Set on ACTION_DOWN when the touch lands in the graph rectangle, so drags and pinches move or
     * zoom the graph instead of the sky.
     */
    private boolean touchInGraph;
    /**
     * Set on ACTION_DOWN inside a visible HR diagram; the four edge flags then choose between
     * resizing and moving it.
     */
    private boolean tapInHRDiagram;
    private boolean dragHRLeftEdge;
    private boolean dragHRRightEdge;
    private boolean dragHRTopEdge;
    private boolean dragHRBottomEdge;
    /**
     * When set, onTouchEvent consumes every event without acting on it.
     */
    private boolean ignoreTouch;
    
    /**
     * Home object that panToSelectedObject installs only while it sets the chart center, then
     * restores the previous one.
     */
    SkyObjectID panHomeObjectID;
    
    /**
     * Time in seconds when the current pan began; the pan tasks measure elapsed time from it.
     */
    private double panStart;
    private double panStartLon;
    private double panStartLat;
    private double panDeltaLon;
    private double panDeltaLat;
    /**
     * Duration of the current pan in seconds; elapsed time is clamped to it, and reaching it ends
     * the pan.
     */
    private double panLength;
    /**
     * Field angle when the pan began; the pan adds panDeltaFOV × sin(πt/length), so the field is
     * wider mid-pan and back to this value at the end.
     */
    private double panStartFOV;
    private double panDeltaFOV;
    /**
     * Change in home offset longitude, latitude and distance to apply during an orbit-mode pan;
     * stopPanToSelectedObject applies start + delta as the final offset.
     */
    private double panDeltaHomeLon;
    private double panDeltaHomeLat;
    private double panDeltaHomeDst;
    private double panStartHomeLon;
    private double panStartHomeLat;
    private double panStartHomeDst;
    /**
     * Chooses which pan task the shared pan timer runs; both stop methods clear it.
     */
    private boolean panningToScope;
    
    private double origWidthAngle;
    
    private double kZoomMinimum;
    private double kZoomMaximum;
    
    private int chartPerspective;
    
    /**
     * Shared by every instance, like lastNote, so successive selections never repeat the previous
     * sound.
     */
    static private Random rand = new Random();
	private static int[] selectSoundIDs = new int[] {
		 R.raw.object_select_mod_1,
		 R.raw.object_select_mod_2,
		 R.raw.object_select_mod_3,
		 R.raw.object_select_mod_4,
		 R.raw.object_select_mod_5,
		 R.raw.object_select_mod_6
			 };
	private static int lastNote;
    
    /**
     * Static, so the 5 second limit on freeing hidden data regions applies across all chart views.
     */
    private  static double lastFlushTimeInSeconds = 0;
    
    // gesture detecting
  	private Handler     panTimer;
  	private Runnable    panTimerTask;
  	/**
  	 * Checked by the pan task before each step, so clearing it stops the loop even if a callback
  	 * is already queued.
  	 */
  	boolean             panTimerRunning;
  	private Handler     momentumTimer;
  	private Runnable    momentumTimerTask;
  	private boolean     momentumTimerRunning;
  	private long        lastMomentumTime;
  	private Handler     selectTimer;
  	private Runnable    selectTimerTask;
  	private boolean     selectTimerRunning;
  	private boolean     noMomentum;
  	/**
  	 * Set when a touch did something else (closed a panel, stopped a pan or momentum, measured),
  	 * so lifting the finger does not also select an object.
  	 */
  	private boolean     noSelect;
  	private Handler     longPressTimer;
  	private Runnable    longPressTimerTask;
  	private boolean     longPressTimerRunning;
  	/**
  	 * Set when the long-press menu opens so the following finger-up does not select an object.
  	 */
  	boolean             showingContextMenu;

    /**
     * Reused output holders for measurement-target queries, which avoids allocating on every
     * touch.
     */
    private MutableDouble mutableDoubleX = new MutableDouble();
    private MutableDouble mutableDoubleY = new MutableDouble();
 
    /**
     * While set, touches do not pop fragments, stop timers or change the field angle, and
     * setNeedsDisplay draws even before the ready flags are set.
     */
    private boolean doingLiveAdjust;
    /**
     * Lets callers keep setNeedsDisplay from freeing hidden data file regions.
     */
    boolean dontFreeRegions;

	/**
	 * Gesture state: NONE until the finger moves past the drag threshold, DRAG for one-finger
	 * panning, ZOOM after a second pointer goes down, FINISH after a finger lifts.
	 */
	static final int NONE=0;
	static final int DRAG=1;
	static final int ZOOM=2;
	static final int FINISH=3;
	private int mode=NONE;

	Settings settings;
	SkySafariActivity skySafari;
	ChartViewRenderer renderer;
	
	public ChartView(Activity activity)
	{
		super(activity);
		
		// Starts with full-quality drawing; ACTION_DOWN switches to fast drawing and finger-up or
		// the end of momentum switches back.
		SkyChart.setDrawFast(false);
		
		if (CommonActivity.FOR_CHROME)
		{
			setBackgroundColor(0xff000000);
		}
		
		// Other activities may host the view, so skySafari stays null and skySafari-only features
		// are skipped where it is checked.
		if (activity instanceof SkySafariActivity)
			skySafari = (SkySafariActivity)activity;
		else
			skySafari = null;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		scaleFactor = displayMetrics.scaledDensity;
		System.out.println("screenScaleFactor = " + scaleFactor);  

		// to control how far we can zoom in or out (in degrees)
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) { // 6 arc sec
			kZoomMinimum = 0.0016666666666666668;
		}
		else { // 1 arc sec
			kZoomMinimum = 0.0002777777777777778;
		}
		kZoomMaximum = 185.0; // maximum FOV = 185 degrees

		// The GLES version must be chosen before setRenderer, which requires this order.
		if (SkyChart.isUsingGLES2())
		{
			setEGLContextClientVersion(2);
		}
		
		renderer = new ChartViewRenderer(skySafari, this);
		setRenderer(renderer);

		// Frames are drawn only when requestRender is called, which setNeedsDisplay does.
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		panTimer = new Handler();
		// Each run takes one pan step and reposts itself while panTimerRunning is true; the step
		// routine may clear the flag when the pan ends, which ends the loop.
		panTimerTask = new Runnable()
		{
			public void run()
			{
				if (panTimerRunning)
				{
					if (panningToScope)
						panToTelescope();
					else
						panToSelectedObject();

					// 30 times per second
					panTimer.postDelayed(panTimerTask, 33); 
				}
			}
		};

		momentumTimer = new Handler();
		// Reposts with a 1 ms delay, so momentum steps as often as the main looper allows;
		// showMomentum uses real elapsed time, so speed does not depend on the step rate.
		momentumTimerTask = new Runnable()
		{
			public void run()
			{
				if (momentumTimerRunning)
				{
					showMomentum();

					momentumTimer.postDelayed(momentumTimerTask, 1); 
				}
			}
		};

		selectTimer = new Handler();
		// Runs once after DOUBLE_CLICK_DELAY; clearing the flag first lets the next tap schedule a
		// new selection.
		selectTimerTask = new Runnable()
		{
			public void run()
			{
				if (selectTimerRunning)
				{
					selectTimerRunning = false;

					selectObject();
				}
			}
		};
		
		longPressTimer = new Handler();
		// Opens the context menu only if the press was not cancelled by movement, a second finger
		// or lifting the finger during LONG_PRESS_DELAY.
		longPressTimerTask = new Runnable()
		{
			public void run()
			{
				if (longPressTimerRunning)
				{
					stopLongPressTimer();
					longPressTimerRunning = false;
					showCustomContextMenu();
				}
			}
		};
		
		// give it needed focus
		setFocusable(true);
	}
	
	/**
	 * Cancels a pending long-press menu, also used within onTouchEvent.
	 */
	public void cancelLongPress()
	{
		stopLongPressTimer();
	}

	/**
	 * Euclidean distance in pixels, used to compare finger separation before and after a pinch
	 * step.
	 */
	private float pointDistance(float x1, float y1, float x2, float y2)
	{
		float x = x2 - x1;
		float y = y2 - y1;
		return (float)Math.sqrt(x * x + y * y);
	}
    
	public int getChartPerspective()
	{
		return chartPerspective;
	}
	
	public double getkZoomMaximum()
	{
		return kZoomMaximum;
	}
	
	public double getkZoomMinimum()
	{
		return kZoomMinimum;
	}
	
	public float getScaleFactor()
	{
		return scaleFactor;
	}
	
	/**
	 * Measurement and the delayed, double-tap-aware selection exist only with an activity and one
	 * of the listed build flags.
	 */
	private boolean hasMeasurementMode()
	{
		return 
				skySafari != null
			&&	( CommonActivity.SKY_SAFARI_PLUS 
			  ||  CommonActivity.SKY_SAFARI_PRO 
			  ||  CommonActivity.STARRY_NIGHT_EDU
			  ||  CommonActivity.STAR_SEEK
			  ||  CommonActivity.STELLA_ACCESS
			  );
	}

	/**
	 * With highlight false, n stays 0, so the call clears the highlighted set and turns circles
	 * and labels off. With true, up to 2000 satellites found with a temporary type filter are
	 * highlighted in green, and the filters are cleared right after the search.
	 */
	private void highlightSatellites(boolean highlight)
	{
		SkyObjectID [] ids = new SkyObjectID[2000];
		int n = 0;
		
		if (highlight)
		{
			SkyDatabase.setTypeFilter(SkyObject.TYPE_SATELLITE, SkyObject.TYPE_SATELLITE);
			n = SkyDatabase.findSkyObjectsInFile(1, ids, ids.length);
			SkyDatabase.clearAllFilters();
		}
		
		// highlight in green
		SkyChart.setHilitedObjectColor(0f, 1f, 0f);
		SkyChart.setHilitedObjects(ids, n);
		SkyChart.setDrawHilitedObjectCircles(highlight);
		SkyChart.setDrawHilitedObjectLabels(highlight);
	}
	
	public boolean isDoingLiveAdjust()
	{
		return doingLiveAdjust;
	}

	/**
	 * Moves the measurement end to where the touch began and redraws.
	 */
	private void measureTo()
	{
		SkyChart.setMeasurementTarget(initialTouchPointX, initialTouchPointY);
		setNeedsDisplay();
	}

	/**
	 * Clearing shadersID makes the renderer load its shaders again after the GL context may have
	 * been lost while paused.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// force shaders to reload
		renderer.shadersID = 0;
	}

	/**
	 * Handles each event in a fixed order: ignoreTouch, open fragments, the time-flow panel, then
	 * the gesture switch. Any of the early exits marks the touch as not selecting. The switch runs
	 * under the renderer lock so chart state does not change mid-frame, and the method always
	 * reports the event consumed.
	 */
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		
		if (ignoreTouch)
			return true;
		
		requestFocus();

		// Uses skySafari without a null check, so this handler expects a SkySafariActivity host.
		int numFragmentsOnStack = skySafari.getFragmentManager().getBackStackEntryCount();
		
		// A touch while a fragment is open only closes it; live adjust keeps fragments open and
		// lets the touch act on the chart.
		if (!doingLiveAdjust)
		{
			// if there's a fragment on the stack, pop it off
			if (numFragmentsOnStack > 0)
			{
				CommonFragment.popToFragmentNamed(null);
				noSelect = true;
				return true;
			}
		}
		
		if (skySafari.isTimeFlowUnitsViewVisible())
		{
			skySafari.toggleTimeFlowUnitsView();
			noSelect = true;
			return true;
		}

		boolean isTrackingActive = false;

		// During SkyBox tracking, one-finger drags do not move the chart center and no momentum
		// starts.
		if (CommonActivity.SKY_BOX)
		{
			SkyBox skyBox = SkySafariActivity.currentInstance.skyBox;
			
			if (skyBox != null)
				if (skyBox.isTrackingActive())
					isTrackingActive = true;
		}
		
		synchronized(renderer)
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				// A second finger turns the gesture into a pinch; a long press can no longer fire.
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					mode=ZOOM;
					
					cancelLongPress();
				}
				break;

				case MotionEvent.ACTION_DOWN:
				{
					// The long-press timer starts on every down except in the listed modes and is
					// cancelled below when the touch is not on the selected object, so the menu
					// appears only for a still press on that object.
					if (!CommonActivity.FOR_CHROME
						&&	!CommonActivity.SKY_WEEK 
						&&	!CommonActivity.PLUTO_SAFARI
						&&	!SkySafariActivity.currentInstance.viewSettingsMode)
						startLongPressTimer();

					// A tap while tilt-to-slew is on only stops it.
					if (skySafari.scopeController != null && skySafari.scopeController.isTiltToSlewOn())
					{
						skySafari.scopeTiltToSlewBtn.stopTiltToSlew();
						noSelect = true;
						return true;
					}

					dragHRBottomEdge = false;
					dragHRTopEdge = false;
					dragHRRightEdge = false;
					dragHRLeftEdge = false;
					tapInHRDiagram = false;

					// Taps while the compass is on stop it (turnCompassOff below) instead of
					// selecting.
					noSelect = (skySafari != null && skySafari.compassOn);

					// A tap during momentum or a pan only stops that motion.
					if (momentumTimerRunning)
					{
						stopMomentumTimer();
						noSelect = true;
					}

					if (panTimerRunning)
					{
						stopPanToSelectedObject(true);
						noSelect = true;
					}
					
					showingContextMenu = false;

					if (!doingLiveAdjust)
					{
						if (skySafari != null)
						{
							skySafari.turnCompassOff();
							skySafari.stopTimers(false);
						}
					}

					initialTouchPointX = event.getX(0);
					initialTouchPointY = event.getY(0);
					
					mode = NONE;
					touchInGraph = SkyChart.inGraphRect(initialTouchPointX, initialTouchPointY);

					if (SkyChart.inOrbitMode() || !SkyChart.pointInSelectedObject(initialTouchPointX, initialTouchPointY))
					{
						cancelLongPress();
					}

					// are we in measurement mode?
					if (hasMeasurementMode())
					{
						// When measuring from the selected object, a tap within 36
						// density-independent pixels of the current target moves the target to the
						// tap; a tap farther away ends measuring. With scaleFactor 2 the cutoff is
						// 72 pixels. A target at HUGE_VAL counts as distance 0, so the first tap
						// always sets it.
						boolean bMeasureFromSelectedObject = SkyChart.measureFromSelectedObject();
						if (bMeasureFromSelectedObject)
						{
							float tx, ty;

							SkyChart.getMeasurementTarget(mutableDoubleX, mutableDoubleY);
							tx = (float)mutableDoubleX.value;
							ty = (float)mutableDoubleY.value;
							float deltaX = (tx - initialTouchPointX);
							float deltaY = (ty - initialTouchPointY);
							float distance;
							if (tx != AstroLib.HUGE_VAL() && ty != AstroLib.HUGE_VAL())
								distance = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
							else
								distance = 0.0f;
							distance /= scaleFactor;
							boolean cancelled = (distance > 36.0f);
							if (cancelled)
							{
								SkyChart.measureFromSelectedObject(false);
								setNeedsDisplay();
								noSelect = true;
							}
							else
							{
								measureTo();
								noSelect = true;
							}
						}
					}
					
					// Edge flags are set when the touch is within 75 pixels of that edge; a corner
					// sets one horizontal and one vertical flag. Returning early skips fast
					// drawing for HR diagram gestures.
					if (SkyChart.getHRDiagramVisible() && SkyChart.isPointInHRDiagram(initialTouchPointX, initialTouchPointY))
					{
						MutableFloat mutableFloatLeft = new MutableFloat();
						MutableFloat mutableFloatTop = new MutableFloat();
						MutableFloat mutableFloatWidth = new MutableFloat();
						MutableFloat mutableFloatHeight = new MutableFloat();
						SkyChart.getHRDiagramRect(true, mutableFloatLeft, mutableFloatTop, mutableFloatWidth, mutableFloatHeight);
						float hrdTop = mutableFloatTop.value;
						float hrdLeft = mutableFloatLeft.value;
						float hrdWidth = mutableFloatWidth.value;
						float hrdHeight = mutableFloatHeight.value;
						tapInHRDiagram = true;

						dragHRLeftEdge = (initialTouchPointX < hrdLeft + RESIZE_AREA_WIDTH);
						dragHRRightEdge = (initialTouchPointX > hrdLeft + hrdWidth - RESIZE_AREA_WIDTH);
						dragHRTopEdge = (initialTouchPointY < hrdTop + RESIZE_AREA_WIDTH);
						dragHRBottomEdge = (initialTouchPointY > hrdTop + hrdHeight - RESIZE_AREA_WIDTH);
						return true;
					}

					SkyChart.setDrawFast(true);
				}
				break;

				case MotionEvent.ACTION_MOVE:
				{
					float x = event.getX(0);
					float y = event.getY(0);
					// Squared distance from the touch-down point. Dragging starts when it exceeds
					// 20 × scaleFactor (with scaleFactor 2, about 6.3 pixels) and the long press
					// is cancelled past 625 × scaleFactor (25 pixels at scaleFactor 1).
					float checkMovement = (x - initialTouchPointX) * (x - initialTouchPointX) + (y - initialTouchPointY) * (y - initialTouchPointY);
					
					if (mode == NONE && checkMovement > scaleFactor * 20)
						mode = DRAG;

					if (checkMovement > scaleFactor * 625)
						cancelLongPress();

					if (mode == DRAG)
					{
						// don't use these as if locked
						if (!SkyChart.inOrbitMode() || !SkyObjectID.skyObjectIDsEqual(SkyChart.getSelectedObjectID(), SkyChart.getHomeObjectID()))
							SkyChart.setSelectedObjectLocked(false);
						SkyChart.setTelescopeLocked(false);
						if (skySafari != null && skySafari.scopeController != null)
							skySafari.scopeController.setLocked(false);
						
						// are we in measurement mode?
						boolean bMeasureFromSelectedObject = SkyChart.measureFromSelectedObject();
						if (bMeasureFromSelectedObject)
						{
							SkyChart.setMeasurementTarget(x, y);
							setNeedsDisplay();
						}
						else if (oldTouchPoint1X != 0 && oldTouchPoint1Y != 0)
						{
							// Resizes or moves the HR diagram by the step since the previous
							// point. Example: left-edge drag with width 320 and dx 40 would leave
							// 280, so dx becomes 20, the width 300 and the left edge moves 20. The
							// result is stored as fractions of the view size.
							if (tapInHRDiagram)
							{
								float dx = x - oldTouchPoint1X;
								float dy = y - oldTouchPoint1Y;
								if (dx != 0 || dy != 0)
								{
									MutableFloat mutableFloatLeft = new MutableFloat();
									MutableFloat mutableFloatTop = new MutableFloat();
									MutableFloat mutableFloatWidth = new MutableFloat();
									MutableFloat mutableFloatHeight = new MutableFloat();
									SkyChart.getHRDiagramRect(true, mutableFloatLeft, mutableFloatTop, mutableFloatWidth, mutableFloatHeight);
									float newLeft = mutableFloatLeft.value;
									float newTop = mutableFloatTop.value;
									float newWidth = mutableFloatWidth.value;
									float newHeight = mutableFloatHeight.value;

									if (dragHRLeftEdge)
									{
										// Left wins over right and top over bottom when a small
										// diagram puts the touch in both bands.
										if (newWidth - dx < MIN_HR_SIZE)
											dx = newWidth - MIN_HR_SIZE;
										newWidth -= dx;
										newLeft += dx;
									}
									else if (dragHRRightEdge)
									{
										if (newWidth + dx < MIN_HR_SIZE)
											dx = MIN_HR_SIZE - newWidth;
										newWidth += dx;
									}

									if (dragHRTopEdge)
									{
										if (newHeight - dy < MIN_HR_SIZE)
											dy = newHeight - MIN_HR_SIZE;
										newHeight -= dy;
										newTop += dy;
									}
									else if (dragHRBottomEdge)
									{
										if (newHeight + dy < MIN_HR_SIZE)
											dy = MIN_HR_SIZE - newHeight;
										newHeight += dy;
									}

									if (!dragHRLeftEdge && !dragHRRightEdge && !dragHRTopEdge && !dragHRBottomEdge)
									{
										newLeft += dx;
										newTop += dy;
									}

									SkyChart.setHRDiagramRect(false, newLeft / getWidth(), newTop / getHeight(), newWidth / getWidth(), newHeight / getHeight());
									setNeedsDisplay();
								}
							}
							else if (touchInGraph)
							{
								// The graph pans by the reverse of the finger step, and moving in
								// time this way stops real-time mode and any time flow.
								SkyChart.dragSkyGraph(oldTouchPoint1X - x, oldTouchPoint1Y - y);
								SkySafariActivity currentInstance = SkySafariActivity.currentInstance;
								
								// if real-time clock running, stop it
								Settings settings = currentInstance.settings;
								if (settings.isRealTime())
								{
									settings.setRealTime(false);
								}
	
								if (currentInstance.timeFlowSign != 0)
									currentInstance.timeFlowStop();
		
								setNeedsDisplay();
							}
							else
							{
								LonLat chartLonLat1 = new LonLat();

								// Sky drags need both the previous and current points to map to
								// chart coordinates; if either fails, nothing moves for this step.
								if (!isTrackingActive && SkyChart.chartHVToLonLat(oldTouchPoint1X, oldTouchPoint1Y, chartLonLat1))
								{
									LonLat chartLonLat2 = new LonLat();

									if (SkyChart.chartHVToLonLat(event.getX(), event.getY(), chartLonLat2))
									{
										double dLon, dLat;
										
										// Orbiting a locked home object: the step is π × screen
										// fraction, sign-adjusted for the coordinate system and
										// flips. If both touch points hit the planet surface, the
										// surface angle between them is used when it is the
										// smaller, so the globe does not spin faster than the
										// finger.
										if (SkyChart.inOrbitMode() && SkyChart.getHomeObjectLocked())
										{
											SkyObject homeObject = SkyChart.getHomeObject();

											XYZ xyz1 = new XYZ();
											XYZ xyz2 = new XYZ();
											dLon = AstroLib.PI * (oldTouchPoint1X - x) / getWidth();
											dLat = AstroLib.PI * (oldTouchPoint1Y - y) / getHeight();
											
											if (SkyChart.getCoordinates() == 2)
												dLon = - dLon;
											
											if (SkyChart.getHorizontalFlip())
												dLon = - dLon;
											
											if (SkyChart.getVerticalFlip())
												dLat = - dLat;

											SkyChart.chartHVToFundamentalXYZ(oldTouchPoint1X * scaleFactor, oldTouchPoint1Y * scaleFactor, xyz1);
											SkyChart.chartHVToFundamentalXYZ(x * scaleFactor, y * scaleFactor, xyz2);

											if (SkyObject.GetPlanetPtr(SkyChart.getHomeObject().cSkyObjectPtr) != null
												&& SkyChart.computePlanetPointFromDirection(xyz1, homeObject.cSkyObjectPtr, xyz1)
												&& SkyChart.computePlanetPointFromDirection(xyz2, homeObject.cSkyObjectPtr, xyz2))
											{
												int coordinates = SkyChart.getCoordinates();
												
												SkyChart.convertCoordinatesXYZ(0, coordinates, xyz1, xyz1);
												SkyChart.convertCoordinatesXYZ(0, coordinates, xyz2, xyz2);

												MutableDouble mutableDoubleLon = new MutableDouble();
												MutableDouble mutableDoubleLat = new MutableDouble();
												
											    AstroLib.AAXYZToSpherical(xyz1.x, xyz1.y, xyz1.z, mutableDoubleLon, mutableDoubleLat, null);
											    double lon1 = mutableDoubleLon.value;
											    double lat1 = mutableDoubleLat.value;
											    AstroLib.AAXYZToSpherical(xyz2.x, xyz2.y, xyz2.z, mutableDoubleLon, mutableDoubleLat, null);
											    double lon2 = mutableDoubleLon.value;
											    double lat2 = mutableDoubleLat.value;

												double dLonSurface = (lon1 - lon2);
												double dLatSurface = (lat2 - lat1);
												
												// use the smaller of the screen and surface movements
												if (Math.abs(dLonSurface) < Math.abs(dLon))
													dLon = dLonSurface;
												
												if (Math.abs(dLatSurface) < Math.abs(dLat))
													dLat = dLatSurface;
											}
										}
										else
										{
											// Otherwise the center moves by the difference between
											// the two touched sky positions, so the point under
											// the finger follows it.
											dLon = (chartLonLat1.lon - chartLonLat2.lon);
											dLat = (chartLonLat1.lat - chartLonLat2.lat);
										}
										
										double lon = SkyChart.getCenterLongitude();
										double lat = SkyChart.getCenterLatitude();
										// Longitude wraps through Mod2Pi and latitude is clamped
										// to ±π/2, so dragging past a pole stops at it.
										lon = AstroLib.Mod2Pi(lon + dLon);
										lat = Utility.CLIP(lat + dLat, -AstroLib.HALF_PI, AstroLib.HALF_PI);
										SkyChart.setChartCenter(lon, lat);
										oldTouchPoint1X = event.getX();
										oldTouchPoint1Y = event.getY();
										if (skySafari != null)
											skySafari.centerCoordsChanged();

										setNeedsDisplay();
	
										// Wraps dLon into -π..π before turning it into a speed, so
										// a step across the 0/2π seam does not give a huge fling.
										if (dLon > AstroLib.PI)
											dLon -= AstroLib.TWO_PI;
										else if (dLon < -AstroLib.PI)
											dLon += AstroLib.TWO_PI;

										double secPerFrame = (double)(event.getEventTime() - lastEventTimeStamp) / 1000;
										// The 1 ms floor keeps two events with the same timestamp
										// from giving an infinite speed.
										if (secPerFrame < 0.001) secPerFrame = 0.001;
										deltaLonPerSec = dLon / secPerFrame;
										deltaLatPerSec = dLat / secPerFrame;
									}
								}
							}
						}
						
						oldTouchPoint1X = x;
						oldTouchPoint1Y = y;
					}
					else if (mode == ZOOM)
					{
						float newPoint2X = event.getX(1);
						float newPoint2Y = event.getY(1);

						if (!doingLiveAdjust)
						{
	 		            	if (skySafari != null)
	 		            		skySafari.showHUDIndicator(true);
						}

						// Zero old points mean the pinch has just begun; this first step only
						// records positions.
						if (oldTouchPoint1X != 0 && oldTouchPoint1Y != 0 && oldTouchPoint2X != 0 && oldTouchPoint2Y != 0)
						{
							// nothing moved
							if (oldTouchPoint1X == x && oldTouchPoint1Y == y && oldTouchPoint2X == newPoint2X && oldTouchPoint2Y == newPoint2Y)
								return true;

							// Ratio of old to new finger separation, limited to 0.9..1.1 per
							// event. Spreading from 100 to 110 pixels gives about 0.909, so the
							// field angle shrinks about 9% (zoom in).
							double dist = (double) pointDistance(oldTouchPoint1X, oldTouchPoint1Y, oldTouchPoint2X, oldTouchPoint2Y) / pointDistance(x, y, newPoint2X, newPoint2Y);
							float q = (float)Utility.CLIP(dist, 0.9, 1.1);
							double fieldAngle = SkyChart.getFieldAngle() * q;
							
							if (touchInGraph)
							{
								SkyChart.zoomSkyGraph(q);
								setNeedsDisplay();
							}
							else if (!doingLiveAdjust)
							{
								// check min and max FOV angle
								if (fieldAngle < AstroLib.DEG_TO_RAD(kZoomMinimum))
									fieldAngle = AstroLib.DEG_TO_RAD(kZoomMinimum);
								if (SkyChart.getProjection() == 3 || SkyChart.getProjection() == 8)
									if (fieldAngle > AstroLib.DEG_TO_RAD(kZoomMaximum))
										fieldAngle = AstroLib.DEG_TO_RAD(kZoomMaximum);
								
								double limitFOV = Math.PI/2.0; // limiting FOV is half sky

								// if orbit mode, limit the FOV to half the sky at lowest power
								if (SkyChart.inOrbitMode() && fieldAngle > limitFOV)
									fieldAngle = limitFOV;

								// A manual pinch turns off SkyBox auto zoom so it does not
								// override the new field angle.
								SkyChart.setSkyBoxAutoZoom(false);
								SkyChart.setFieldAngle(fieldAngle);
								
								if (skySafari != null)
									skySafari.fovChanged();
								
								setNeedsDisplay();
							}
						}
						oldTouchPoint1X = x;
						oldTouchPoint1Y = y;
						oldTouchPoint2X = newPoint2X;
						oldTouchPoint2Y = newPoint2Y;
					}
				}
				break;
		
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the whole gesture, including the second finger of a
				// pinch.
				case MotionEvent.ACTION_POINTER_UP:
				{
					cancelLongPress();
					
					eventUpX = event.getX(0);
					eventUpY = event.getY(0);
					boolean contextTap = false;

					// A still tap in the top strip (40 × scaleFactor tall) opens the left popup in
					// the left quarter or the right popup in the right quarter, and selects
					// nothing.
					if (skySafari != null
						&& !skySafari.skyWeekMode
						&& !skySafari.viewSettingsMode
						&& !doingLiveAdjust 
						&& mode == NONE
						&& (CommonActivity.SKY_SAFARI_PLUS 
						 || CommonActivity.SKY_SAFARI_PRO
						 || CommonActivity.STAR_SEEK
						 || CommonActivity.STELLA_ACCESS
						 )
						&& eventUpY < 40 * scaleFactor)
					{
						int width = getWidth();

						if (eventUpX < width / 4.0)
	                    {
		            		LeftPopupController leftPopupController = new LeftPopupController(skySafari);
							leftPopupController.showLeftPopupPanel();
	                        contextTap = true;
	                    }
						else if (eventUpX > width * 3.0 / 4.0)
	                    {
		            		RightPopupController rightPopupController = new RightPopupController(skySafari);
							rightPopupController.showRightPopupPanel();
							contextTap = true;
	                    }
					}

					boolean momentumStarted = false;

					if (!contextTap)
					{
						// a touch that ended quickly counts as a tap even if it moved
						boolean quickTap = event.getEventTime() - event.getDownTime() < 100;
						
						// Touches flagged by noSelect, live adjust, an open menu, or a move that
						// was not a quick tap do not select; a drag instead hands its last speed
						// to the momentum timer.
						if (noSelect || doingLiveAdjust || (mode != NONE && !quickTap) || showingContextMenu)
						{
		 					if (mode == DRAG && !noMomentum)
		 					{
		 						startMomentumTimer();
		 						momentumStarted = true;
		 					}
						}
							
						else if (hasMeasurementMode())
						{
							// In measurement mode selection waits DOUBLE_CLICK_DELAY; a second tap
							// within that time does not queue another.
							if (!selectTimerRunning)
							{
								selectTimerRunning = true;

								// wait to see if we're in a double tap
								selectTimer.postDelayed(selectTimerTask, DOUBLE_CLICK_DELAY); 
							}
						}
						else
						{
							selectObject();
						}
					}
					// Without momentum the interaction is over now, so timers restart and
					// full-quality drawing returns; showMomentum does this itself when momentum
					// ends.
					if (!momentumStarted && !doingLiveAdjust && skySafari != null)
					{
						skySafari.restartTimers();
						SkyChart.setDrawFast(false);
						setNeedsDisplay(); // removes low power draw
					}
				   	mode = FINISH;
			    	oldTouchPoint1X = oldTouchPoint1Y = oldTouchPoint2X = oldTouchPoint2Y = 0;
				}
				break;
			}

			// Recorded for every event, including the down, so the first drag step measures time
			// from the touch-down.
			lastEventTimeStamp = event.getEventTime();
		}
	
		return true;
	}
	
	/**
	 * One animation step. Center moves by delta × (1 + sin(πt/L − π/2)) / 2, which is 0 at t = 0,
	 * 0.5 at L/2 and 1 at L, slow at both ends. The field angle peaks mid-pan. Ends itself once t
	 * reaches panLength.
	 */
	private void panToSelectedObject()
	{
		double t = Math.min(Utility.currentTimeInSeconds() - panStart, panLength);

		synchronized(renderer)
		{
			double lon = panStartLon + panDeltaLon * (1.0 + Math.sin(t / panLength * AstroLib.PI - AstroLib.HALF_PI)) / 2.0;
			double lat = panStartLat + panDeltaLat * (1.0 + Math.sin(t / panLength * AstroLib.PI - AstroLib.HALF_PI)) / 2.0;
			double fov = panStartFOV + panDeltaFOV * Math.sin(t / panLength * AstroLib.PI);

			SkyObjectID oldHomeObjectID = SkyChart.getHomeObjectID();
			SkyChart.setHomeObjectID(panHomeObjectID);
			SkyChart.setChartCenter(AstroLib.Mod2Pi(lon), lat);
			SkyChart.setHomeObjectID(oldHomeObjectID);
			SkyChart.setFieldAngle(fov);

			if (SkyChart.inOrbitMode() && (panDeltaHomeLon != 0 || panDeltaHomeLat != 0 || panDeltaHomeDst != 0))
			{
				// Home offset ease (1 + cbrt(cos(πt/L + π))) / 2 also runs 0 to 1, but changes
				// slowly at first and fastest mid-pan; at t = L/4 it is about 0.05.
				double xt = Math.cos(t / panLength * Math.PI + Math.PI);
				double ease = (1 + Math.cbrt(xt)) / 2.0;

				double hlon = panStartHomeLon + panDeltaHomeLon * ease;
				double hlat = panStartHomeLat + panDeltaHomeLat * ease;
				double hdst = panStartHomeDst + panDeltaHomeDst * ease;

				// Without a distance change, home longitude and latitude use the same sine ease as
				// the view center.
				if (panDeltaHomeDst == 0)
				{
					hlon = panStartHomeLon + panDeltaHomeLon * (1.0 + Math.sin(t / panLength * AstroLib.PI - AstroLib.HALF_PI)) / 2.0;
					hlat = panStartHomeLat + panDeltaHomeLat * (1.0 + Math.sin(t / panLength * AstroLib.PI - AstroLib.HALF_PI)) / 2.0;
				}

				SkyChart.setHomeOffset(hlon, hlat, hdst);
				SkyChart.setNeedsComputation(true);
			}
		}

		setNeedsDisplay();
		
		if (skySafari != null)
		{
			skySafari.fovChanged();
			skySafari.centerCoordsChanged();
		}

		if (t >= panLength)
		{
			stopPanToSelectedObject(true);
		}
	}
	
	/**
	 * Same easing as panToSelectedObject without the home object or offsets; at the end
	 * stopPanToTelescope centers and locks on the telescope.
	 */
	private void panToTelescope()
	{
		double t = Math.min(Utility.currentTimeInSeconds() - panStart, panLength);

		synchronized(renderer)
		{
			double lon = panStartLon + panDeltaLon * (1.0 + Math.sin(t / panLength * AstroLib.PI - AstroLib.HALF_PI)) / 2.0;
			double lat = panStartLat + panDeltaLat * (1.0 + Math.sin(t / panLength * AstroLib.PI - AstroLib.HALF_PI)) / 2.0;
			double fov = panStartFOV + panDeltaFOV * Math.sin(t / panLength * AstroLib.PI);

			SkyChart.setChartCenter(AstroLib.Mod2Pi(lon), lat);
			SkyChart.setFieldAngle(fov);
			
			if (skySafari != null)
				skySafari.centerCoordsChanged();
			
			setNeedsDisplay();
	
			if (t >= panLength)
				stopPanToTelescope();
		}
	}

	/**
	 * Picks a random index different from lastNote; with six sounds the loop ends quickly.
	 */
	private void playSelectedObjectSound()
	{
		int note;
		do
		{
			note = rand.nextInt(selectSoundIDs.length);
		} while (note == lastNote);
		lastNote = note;
		Utility.playSound(SkySafariActivity.currentInstance, selectSoundIDs[lastNote], 0.2f,
					SkySafariActivity.currentInstance.settings);
	}
	
	/**
	 * Looks for an object near eventUpX/eventUpY; when one is found it redraws, plays a sound and
	 * shows the status info, and when none is found nothing happens.
	 */
	private void selectObject()
	{
		if (CommonActivity.PLUTO_SAFARI) return;
		if (skySafari != null && skySafari.viewSettingsMode) return;
		
		// Alert if in fine alignment mode.
		if (skySafari.scopeController != null && skySafari.scopeController.doingFineAlignment())
		{
			String message = skySafari.getString(R.string.scope_fine_alignment_no_select_message);
			Utility.showAlert(skySafari, skySafari.getString(R.string.scope_fine_alignment_no_select_title),
								message, null);
			return;
		}

		boolean found = SkyChart.selectObjectNearPoint(eventUpX, eventUpY);
		
		if (found)
		{
			setNeedsDisplay();
			
			playSelectedObjectSound();
			
			if (skySafari != null)
			{
				skySafari.updateSelectedObject();
				
				if (CommonActivity.SKY_SAFARI_LITE)
				{				
					// in Lite the object info is shown after a short delay
					Utility.runAfterDelay(new Runnable()
					{
						public void run()
						{
							skySafari.showStatusObjectInfo(false);
						}
					}, 100);
				}
				else
				{
					skySafari.showStatusObjectInfo(false);
				}
			}
		}
	}
	
	public void setDoingLiveAdjust(boolean doingLiveAdjust)
	{
		this.doingLiveAdjust = doingLiveAdjust;
	}
	
	public void setIgnoreTouch(boolean ignoreTouch)
	{
		this.ignoreTouch = ignoreTouch;
	}
	
	/**
	 * Requests a frame only when both ready flags are set or live adjust is on; otherwise the call
	 * is dropped. At most once every 5 seconds it also frees hidden data regions under the
	 * renderer lock.
	 */
	public void setNeedsDisplay()
	{
		if (doingLiveAdjust
			|| (skySafari.readyToDraw && renderer.readyToDraw))
		{
			double now = Utility.currentTimeInSeconds();
			// free hidden data file regions at most every 5 seconds
			if (!dontFreeRegions && now - lastFlushTimeInSeconds > 5.0)
			{
				synchronized(renderer)
				{
					SkyChart.freeHiddenSkyDataFileRegions();
					lastFlushTimeInSeconds = now;
				}
			}
			requestRender();
		}
	}
	
	/**
	 * Safe to call repeatedly; does nothing unless the long-press timer is pending.
	 */
	public void stopLongPressTimer()
	{
		if (longPressTimerRunning)
		{
			longPressTimer.removeCallbacks(longPressTimerTask);
			longPressTimerRunning = false;
		}
	}

	/**
	 * Builds the long-press menu for the selected object, themed for night vision or not. The add
	 * and goto buttons exist only with the listed build flags, and goto only with an open
	 * telescope. Any button runs its action and dismisses the menu.
	 */
	private void showCustomContextMenu()
	{
		final SkySafariActivity skySafariActivity = SkySafariActivity.currentInstance;
		
		// Instantiate the new Popup
		int styleResId = SkySafariActivity.isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme;
		final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(SkySafariActivity.currentInstance, styleResId); 
		final PopupWindow moreMenu = new PopupWindow(contextWrapper);
		View view = ((LayoutInflater)contextWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chart_long_press_menu, null);

		Button showInfoBtn = view.findViewById(R.id.chartView_showInfoBtn);
		Button centerBtn = view.findViewById(R.id.chartView_centerBtn);
		Button addToObservingListBtn = view.findViewById(R.id.chartView_addToObservingListBtn);
		Button gotoBtn = view.findViewById(R.id.chartView_gotoBtn);
		
		SkyObjectID skyObjectID = SkyChart.getSelectedObjectID();
		String objectName = SkyChart.getSkyObjectName(skyObjectID, false);
		
		// Set text of buttons.
		showInfoBtn.setText(skySafariActivity.getString(R.string.skysafari_objectinfofor) + " " + objectName);
		centerBtn.setText(skySafariActivity.getString(R.string.skysafari_center) + " " + objectName);
		addToObservingListBtn.setText(skySafariActivity.getString(R.string.generic_app_add) + objectName
										+ skySafariActivity.getString(R.string.skysafari_toobservinglist));
		gotoBtn.setText(skySafariActivity.getString(R.string.generic_app_gotoquote) + objectName);

		// Some buttons will not be available in all versions.
		if (!CommonActivity.SKY_SAFARI_PLUS && !CommonActivity.SKY_SAFARI_PRO
					&& !CommonActivity.STAR_SEEK && !CommonActivity.STELLA_ACCESS)
		{
			addToObservingListBtn.setVisibility(View.GONE);
			gotoBtn.setVisibility(View.GONE);
		}
		
		if (!Telescope.isTelescopeOpen())
		{
			// Don't show option to Goto when no connection to telescope.
			gotoBtn.setVisibility(View.GONE);
		}

		// OnClickListener for the buttons
		OnClickListener onclick = new OnClickListener()
        {
            public void onClick(View view)
            {
				if (view == showInfoBtn)
				{
					SkySafariActivity.currentInstance.showObjectInfo();
				}
				
            	else if (view == centerBtn)
				{
					SkySafariActivity.currentInstance.centerSelectedObject();
				}
				
				else if (view == addToObservingListBtn)
				{
					SkySafariActivity.currentInstance.addToObservingList();
				}
				
				else if (view == gotoBtn && Telescope.isTelescopeOpen())
				{
					SkySafariActivity.currentInstance.slewScope();
				}
				
				moreMenu.dismiss();
            }
        };
   		
   		// Apply OnClickListener to all the buttons
    	showInfoBtn.setOnClickListener(onclick);
        centerBtn.setOnClickListener(onclick);
        addToObservingListBtn.setOnClickListener(onclick);
        gotoBtn.setOnClickListener(onclick);

		Utility.colorize(view, true, true);

		// Set content view, width, and height.
		moreMenu.setContentView(view);
		moreMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		moreMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		moreMenu.setFocusable(true);

		// Show anchored to touch point, which is stored in initialTouchPoint variables,
		// measured up from the bottom of the chart view.
		view.measure(0, 0);
		
		// Offset that puts the bottom of the menu at the touch point. Example: view height 1000,
		// menu 200, touch at 600 gives -600, so the menu spans 400..600.
		int popupHeight = getHeight() + view.getMeasuredHeight() - (int) initialTouchPointY;
		
		moreMenu.showAsDropDown(this, (int) initialTouchPointX, -popupHeight, Gravity.TOP);
		
		showingContextMenu = true;
	}

	/**
	 * One momentum step: the center moves by speed × elapsed time, the speed decays by exp(-8 ×
	 * seconds), and the motion stops when both speeds fall below 1% of the field angle per second.
	 * With 16 ms steps, k ≈ 0.88.
	 */
	private void showMomentum()
	{
		long now = System.currentTimeMillis();

		double secPerFrame = (double)(now - lastMomentumTime) / 1000;
		lastMomentumTime = now;
		
		double lon = SkyChart.getCenterLongitude();
		double lat = SkyChart.getCenterLatitude();
		
	    double deltaLatScaled = deltaLatPerSec * secPerFrame;
		
		lon = AstroLib.Mod2Pi(lon + deltaLonPerSec * secPerFrame);
		lat = Utility.CLIP(lat + deltaLatScaled, -AstroLib.HALF_PI, AstroLib.HALF_PI);
		
		synchronized(renderer)
		{
			SkyChart.setChartCenter(lon, lat);
			setNeedsDisplay();
			
			if (skySafari != null)
				skySafari.centerCoordsChanged();
		}
		
		double k = Math.exp(-FRICTION_CONSTANT * secPerFrame);
		deltaLatPerSec *= k;
		deltaLonPerSec *= k;
		
		double threshhold = SkyChart.getFieldAngle() * 0.01;
		if (Math.abs(deltaLatPerSec) < threshhold && Math.abs(deltaLonPerSec) < threshhold)
		{
			stopMomentumTimer();

			if (!doingLiveAdjust && skySafari != null)
			{
				skySafari.restartTimers();
				SkyChart.setDrawFast(false);
			}
		}
	}

	/**
	 * Does nothing during SkyBox tracking. The first step runs right away, and elapsed time is
	 * counted from now so it moves almost nothing.
	 */
	private void startMomentumTimer()
	{
		boolean isTrackingActive = false;

		if (CommonActivity.SKY_BOX)
		{
			SkyBox skyBox = SkySafariActivity.currentInstance.skyBox;
			
			if (skyBox != null)
				if (skyBox.isTrackingActive())
					isTrackingActive = true;
		}

		if (!isTrackingActive)
		{
			lastMomentumTime = System.currentTimeMillis();
			
			if (!momentumTimerRunning)
			{
				momentumTimerRunning = true;
				momentumTimerTask.run();
			}
		}
	}

	/**
	 * Ignored when a long press is already pending, so one press schedules at most one menu.
	 */
	private void startLongPressTimer()
	{
		if (!longPressTimerRunning)
		{
			longPressTimerRunning = true;

			longPressTimer.postDelayed(longPressTimerTask, LONG_PRESS_DELAY); 
		}
	}

	/**
	 * Runs the first pan step synchronously; the task then reposts itself every 33 ms.
	 */
	private void startPanTimer()
	{
		if (!panTimerRunning)
		{
			panTimerRunning = true;
			panTimerTask.run();
		}
	}
	
	/**
	 * Plans a pan to the selected object: work out the target center and any change to the home
	 * offset, then pick the duration and field-angle change. With animate the pan timer plays it,
	 * otherwise it jumps to the end at once. Returns early, leaving the view unchanged, when
	 * nothing is selected or its coordinates are not available.
	 */
	public void startPanToSelectedObject(SkyObjectID objectID, boolean animate)
	{
		SkyObject selectedObject;
		Planet primary, planet, featurePlanet, homePlanet;
		PlanetFeature feature;
		MutableDouble mutableDoubleLon = new MutableDouble();
		MutableDouble mutableDoubleLat = new MutableDouble();
		int coordinates = SkyChart.getCoordinates();
		
		SkyObject objectToMoveTo = SkyDatabase.getSkyObject(objectID);
		SkyObject homeObjectSaved = SkyChart.getHomeObject();
		
		// A running pan is stopped where it is before the new one reads the current center.
		if (panTimerRunning)
		{
			stopPanToSelectedObject(false);
		}

		// Coordinate systems 5 and 2 are left for 3 when the target differs from the home object.
		if (SkyChart.inOrbitMode() && SkyChart.getCoordinates() == 5)
		{
			// the destination may not be a planet
			if (objectToMoveTo == null || objectToMoveTo.cSkyObjectPtr != SkyChart.getHomeObject().cSkyObjectPtr)
				SkyChart.setCoordinates(3);
		}

		if (!SkyChart.inOrbitMode()
			&& SkyChart.getCoordinates() == 2
			&& (objectToMoveTo != null && homeObjectSaved != null)
			&& !objectToMoveTo.equals(homeObjectSaved))
			SkyChart.setCoordinates(3);
		
		panStartLon = SkyChart.getCenterLongitude();
		panStartLat = SkyChart.getCenterLatitude();

		SkyChart.setSelectedObjectLocked(false);
		
		SkyObjectID homeObjectIDSaved = SkyChart.getHomeObjectID();
		// Cleared so panToSelectedObject keeps the current home object unless the branches below
		// set another.
		SkyObjectID.setNullSkyObjectID(panHomeObjectID);
		selectedObject = SkyChart.getSelectedObject();
		if (selectedObject == null)
			return;
		
		double lon, lat, R;
		if (SkyChart.getObjectCoordinates(selectedObject.cSkyObjectPtr, coordinates, mutableDoubleLon, mutableDoubleLat))
		{
			lon = mutableDoubleLon.value;
			lat = mutableDoubleLat.value;
			
			planet = SkyDatabase.getPlanet(3, SkyChart.getCSkyChartPtr());
			
			primary = (objectToMoveTo == null) ? null : SkyObject.GetPlanetPtr(objectToMoveTo.cSkyObjectPtr);
			homePlanet = (homeObjectSaved == null) ? null : SkyObject.GetPlanetPtr(homeObjectSaved.cSkyObjectPtr);
			feature = SkyObject.GetPlanetFeaturePtr(selectedObject.cSkyObjectPtr);
			featurePlanet = (feature == null) ? null : SkyDatabase.getFeaturePlanet(feature.cSkyObjectPtr);
			
			MutableDouble mutableDoubleFeatureLon = new MutableDouble();
			mutableDoubleFeatureLon.value = lon;
			MutableDouble mutableDoubleFeatureLat = new MutableDouble();
			mutableDoubleFeatureLat.value = lat;
			
			panStartHomeLon = SkyChart.getHomeOffsetLongitude();
			panStartHomeLat = SkyChart.getHomeOffsetLatitude();
			panStartHomeDst = SkyChart.getHomeOffsetDistance();
			panDeltaHomeLon = 0.0;
			panDeltaHomeLat = 0.0;
			panDeltaHomeDst = 0.0;

			// For a planet feature, its longitude and latitude on its planet replace the sky
			// position as the home offset target.
			if (feature != null)
			{
				feature.getFeatureLonLat(feature.cSkyObjectPtr, featurePlanet.cSkyObjectPtr, mutableDoubleFeatureLon, mutableDoubleFeatureLat);
			}

			// Are we at top level?
			if (SkyObjectID.isNullSkyObjectID(objectID) && SkyChart.inOrbitMode())
			{
				// Make Earth home object.
				SkyObjectID skyObjectID = new SkyObjectID(1L, 0L, 3L, 3L, getContext().getString(com.norvelin.skysafari.R.string.generic_earth), SkyObject.TYPE_PLANET);
				SkyChart.setSelectedObject(skyObjectID);
				SkyChart.getObjectCoordinates(planet.cSkyObjectPtr, coordinates, mutableDoubleLon, mutableDoubleLat);
				lon = mutableDoubleLon.value;
				lat = mutableDoubleLat.value;
				SkyChart.newHomeObjectID(skyObjectID);
				panStartHomeLon = SkyChart.getHomeOffsetLongitude();
				panStartHomeLat = SkyChart.getHomeOffsetLatitude();
				panStartHomeDst = SkyChart.getHomeOffsetDistance();
				panDeltaHomeDst = SkyChart.getMagnifiedRadiusAU(planet.cSkyObjectPtr) - panStartHomeDst;
				
				// update ObjectInfoDialog
				if (skySafari != null)
				{
					skySafari.updateOrbitModePositionInfo();
				}
			}

			// Are we going up?
			else if (!SkyObjectID.isNullSkyObjectID(objectID))
			{
				// Moving to the home object itself: for a feature of the target's planet the home
				// offset eases to the feature and the view aims at the opposite direction
				// (latitude negated, longitude + π). Otherwise the home lock is released and the
				// pan holds the current home object.
				if (SkyObjectID.skyObjectIDsEqual(objectID, homeObjectIDSaved)) { // yes (or the home planet)
					feature = SkyObject.GetPlanetFeaturePtr(selectedObject.cSkyObjectPtr);
					featurePlanet = (feature == null) ? null : SkyDatabase.getFeaturePlanet(feature.cSkyObjectPtr);
					
					if (feature != null && primary != null && featurePlanet.cSkyObjectPtr == primary.cSkyObjectPtr)
					{	// yes to our "real" home planet
						panStartHomeLon = SkyChart.getHomeOffsetLongitude();
						panStartHomeLat = SkyChart.getHomeOffsetLatitude();
						panStartHomeDst = SkyChart.getHomeOffsetDistance();
						panDeltaHomeLon = AstroLib.ModPi(mutableDoubleFeatureLon.value - panStartHomeLon);
						panDeltaHomeLat = mutableDoubleFeatureLat.value - panStartHomeLat;
						panDeltaHomeDst = 0.0;
						lat = - mutableDoubleFeatureLat.value;
						lon = AstroLib.Mod2Pi(mutableDoubleFeatureLon.value + Math.PI);
					}
					else
					{	// yes but not to our home planet, so we get to lock onto the home object
						if (homeObjectSaved != null && homeObjectSaved.cSkyObjectPtr != selectedObject.cSkyObjectPtr)
						{
							SkyChart.setHomeObjectLocked(false);
							panHomeObjectID = SkyChart.getHomeObjectID();
						}
					}
				}
				else
				{
					// Moving to another object makes it the new home first, so the start offsets
					// below belong to it.
					SkyChart.getObjectCoordinates(objectToMoveTo.cSkyObjectPtr, coordinates, mutableDoubleLon, mutableDoubleLat);
					lon = mutableDoubleLon.value;
					lat = mutableDoubleLat.value;
					SkyChart.newHomeObjectID(objectID);
					panStartHomeLon = SkyChart.getHomeOffsetLongitude();
					panStartHomeLat = SkyChart.getHomeOffsetLatitude();
					panStartHomeDst = SkyChart.getHomeOffsetDistance();
				
					SkyObjectID sunId;
					
					// For a planet whose number is 0, home latitude eases to π/2 and distance to
					// 100 with the view at latitude -π/2; with no previous home object that sun ID
					// is also selected and locked.
					if (objectToMoveTo.getType(objectToMoveTo.cSkyObjectPtr) == SkyObject.TYPE_PLANET && primary.getNumber(primary.cSkyObjectPtr) == 0)
					{
						sunId = new SkyObjectID();
						SkyObjectID.setSunSkyObjectID(sunId);
						panDeltaHomeLat = AstroLib.HALF_PI - panStartHomeLat;
						panDeltaHomeDst = 100.0 - panStartHomeDst;
						lat = - AstroLib.HALF_PI;

						if (homeObjectSaved == null)
						{
							SkyChart.setSelectedObject(sunId);
							SkyChart.setSelectedObjectLocked (true);
						}
					}
					else
					{
						if (feature != null)
						{
							panDeltaHomeLon = AstroLib.ModPi(mutableDoubleFeatureLon.value - panStartHomeLon);
							panDeltaHomeLat = mutableDoubleFeatureLat.value - panStartHomeLat;
							lat = - mutableDoubleFeatureLat.value;
							lon = AstroLib.Mod2Pi(mutableDoubleFeatureLon.value + Math.PI);
						}
						{
							// The target distance is 4 times the primary's magnified radius, 25
							// with no primary, or a 0.001 final distance when the radius is zero,
							// infinite or NaN.
							R = (primary != null) ? SkyChart.getMagnifiedRadiusAU(primary.cSkyObjectPtr) : 25;
							if (Double.isInfinite(R) || Double.isNaN(R) || R == 0.0)
							{
								panDeltaHomeDst = 0.001 - panStartHomeDst;
							} else
							{
								panDeltaHomeDst = 4 * R - panStartHomeDst;
							}
						}
						
						// see if we're in orbit mode, coming in from the high-altitude perspective
						if (homeObjectSaved == null)
						{
							MutableDouble lonD = new MutableDouble();
							MutableDouble latD = new MutableDouble();
							SkyChart.getOffsetFromHomePlanet(planet.cSkyObjectPtr, lonD, latD);
							panStartLat = latD.value;
							panStartLon = lonD.value;
							panStartHomeDst -= SkyChart.getMagnifiedRadiusAU(planet.cSkyObjectPtr) * 2.0;
							panDeltaHomeDst += SkyChart.getMagnifiedRadiusAU(planet.cSkyObjectPtr) * 2.0;
						}
					}
					
					// update ObjectInfoDialog
					if (skySafari != null)
					{
						skySafari.updateOrbitModePositionInfo();
					}
				}
			}
			
			// Pan time in seconds is separation / field angle, at least 1. Example: 0.5 rad away
			// with a 0.1 rad field gives 5, capped at 3, so panDeltaFOV is 0.4 and mid-pan the
			// field is 0.5 rad, wide enough to hold both ends.
			double deltaLon = AstroLib.Separation(lon, lat, panStartLon, panStartLat);

			// set rough limit to pan time
			panStartFOV = SkyChart.getFieldAngle();
			panLength = Math.max(deltaLon / panStartFOV, 1.0);

			if (panLength > MAX_PAN_LENGTH)
			{
				panLength = MAX_PAN_LENGTH;
				panDeltaFOV = deltaLon - panStartFOV;
			}
			else
			{
				panDeltaFOV = 0.0;
			}

			// Changing home object takes 6 seconds, or 3 between related moons and planets, and
			// widens the field to π/2 mid-pan.
			if (!SkyObjectID.skyObjectIDsEqual(objectID, homeObjectIDSaved)) // only if we're not on home object
			{
				panLength = 2 * MAX_PAN_LENGTH;
				if (homePlanet != null && primary != null)
				{
					if (primary.getType(primary.cSkyObjectPtr) == SkyObject.TYPE_MOON)
					{
						if (primary.getPrimaryPlanet(primary.cSkyObjectPtr) == homePlanet.getNumber(homePlanet.cSkyObjectPtr))
						{
							panLength = MAX_PAN_LENGTH;
						} else if (primary.getPrimaryPlanet(primary.cSkyObjectPtr) == homePlanet.getPrimaryPlanet(homePlanet.cSkyObjectPtr))
						{
							panLength = MAX_PAN_LENGTH;
						}
					}
					if (primary.getType(primary.cSkyObjectPtr) == SkyObject.TYPE_PLANET && primary.getNumber(primary.cSkyObjectPtr) == homePlanet.getPrimaryPlanet(homePlanet.cSkyObjectPtr))
					{
						panLength = MAX_PAN_LENGTH; // moving to the primary planet of the home object
					}
				}
				panDeltaFOV = AstroLib.HALF_PI - panStartFOV;
			}

			panDeltaLat = lat - panStartLat;
			
			// If the target is at a pole, accept the default panDeltaLon of 0.
			if (Math.abs(panDeltaLat) < AstroLib.RAD_PER_ARCSEC && Math.abs(lat) > AstroLib.HALF_PI - AstroLib.RAD_PER_ARCSEC)
				panDeltaLon = 0.0;
			else
				panDeltaLon = AstroLib.ModPi(lon - panStartLon);

			if (skySafari != null)
			{
				skySafari.turnCompassOff();
				skySafari.stopTimers(false);
			}

			// Without animation panLength is 0, so stopPanToSelectedObject applies the final home
			// offset and centers at once.
			if (animate)
			{
				panStart = Utility.currentTimeInSeconds();
				startPanTimer();
			}
			else
			{
				panLength = 0.0;
				stopPanToSelectedObject(true);
			}
		}
	}

	/**
	 * Pans from the current center to the telescope's RA and Dec converted to chart coordinates. A
	 * target under 2 pixels away pans in 0.1 s; otherwise timing and field widening follow
	 * startPanToSelectedObject.
	 */
	public void startPanToTelescope()
	{
		if (panTimerRunning)
			stopPanToSelectedObject(false);

		MutableDouble centerLongitude = new MutableDouble();
		MutableDouble centerLatitude = new MutableDouble();
		SkyChart.getChartCenter(centerLongitude, centerLatitude);
		panStartLon = centerLongitude.value;
		panStartLat = centerLatitude.value;

		SkyChart.setSelectedObjectLocked(false);
		SkyObjectID.setNullSkyObjectID(panHomeObjectID);
		
		// Start pan to telescope current position.
		double tr = Telescope.getTelescopeRA();
		double td = Telescope.getTelescopeDec();

		MutableDouble lon = new MutableDouble();
		MutableDouble lat = new MutableDouble();
		SkyChart.convertCoordinates(0, SkyChart.getCoordinates(), tr, td, lon, lat);

		double tLon = lon.value;
		double tLat = lat.value;

		panStartFOV = SkyChart.getFieldAngle();

		double deltaLon = AstroLib.Separation(tLon, tLat, panStartLon, panStartLat);
		if (SkyChart.radiansToPixels(deltaLon) < 2.0)
			panLength = 0.1;
		else
			panLength = Math.max(deltaLon / panStartFOV, 1.0);
		
		if (panLength > MAX_PAN_LENGTH)
		{
			panLength = MAX_PAN_LENGTH;
			panDeltaFOV = deltaLon - panStartFOV;
		}
		else
		{
			panDeltaFOV = 0.0;
		}
		
		if (skySafari != null)
		{
			skySafari.turnCompassOff();
			skySafari.stopTimers(false);
		}
	
		panDeltaLat = tLat - panStartLat;
		
		// within one arc second of a pole: keep longitude
		if (Math.abs(panDeltaLat) < AstroLib.RAD_PER_ARCSEC && Math.abs(tLat) > AstroLib.HALF_PI - AstroLib.RAD_PER_ARCSEC)
			panDeltaLon = 0.0;
		else
			panDeltaLon = AstroLib.ModPi(tLon - panStartLon);
		
		panStart = Utility.currentTimeInSeconds();
		// Makes the timer task call panToTelescope until a stop of either pan clears it.
		panningToScope = true;
		startPanTimer();
	}

	private void stopMomentumTimer()
	{
		if (momentumTimerRunning)
		{
			momentumTimerRunning = false;
			momentumTimer.removeCallbacks(momentumTimerTask);
		}
	}
	
	/**
	 * Public so callers can stop either pan loop without applying its end state.
	 */
	public void stopPanTimer()
	{
		if (panTimerRunning)
		{
			panTimer.removeCallbacks(panTimerTask);
			panTimerRunning = false;
		}
	}
	
	/**
	 * Ends a pan. With centerObject the selected object is centered and locked. With a home object
	 * the final home offset start + delta is applied and far data is freed. If home planet 3 moved
	 * and ended within two magnified radii, the home ID is cleared and orbit mode is left. All pan
	 * fields return to zero.
	 */
	public void stopPanToSelectedObject(boolean centerObject)
	{
		
		stopPanTimer();
		panningToScope = false;
		
		if (centerObject)
		{
			synchronized(renderer)
			{
			    SkyChart.centerObject(SkyChart.getSelectedObjectID());
				SkyChart.setSelectedObjectLocked(true);
			}
		}

		boolean transitionEnding;
		SkyObject homeObject = SkyChart.getHomeObject();
		Planet homePlanet = Planet.getPlanet(homeObject);
		
		if (homeObject != null)
		{
			SkyChart.setHomeOffset(panStartHomeLon + panDeltaHomeLon, panStartHomeLat + panDeltaHomeLat, panStartHomeDst + panDeltaHomeDst);
			SkyChart.setNeedsComputation(true);
			SkyChart.freeHiddenSkyDataFileRegions(2); // free far region data
			transitionEnding = false;
			if ((panDeltaHomeLon != 0.0 || panDeltaHomeLat != 0.0 || panDeltaHomeDst != 0.0) && homePlanet != null && homePlanet.getNumber(homePlanet.cSkyObjectPtr) == 3)
			{
				transitionEnding = true;
				SkyChart.computePlanetEphemeris(homeObject.cSkyObjectPtr);
				// close enough to Earth: the transition is done, so clear the home object ID
				if (homePlanet.getDistance(homeObject.cSkyObjectPtr) < 2.0 * SkyChart.getMagnifiedRadiusAU(homeObject.cSkyObjectPtr))
				{
					SkyChart.setHomeObjectID(null);
				}
				else
				{
					transitionEnding = false;
				}
			}
			
			if (transitionEnding && skySafari != null)
			{
				skySafari.transitionOrbitMode(false);
			}
			
			panDeltaHomeLon = 0.0;
			panStartHomeLon = 0.0;
			panDeltaHomeLat = 0.0;
			panStartHomeLat = 0.0;
			panDeltaHomeDst = 0.0;
			panStartHomeDst = 0.0;
		}
		
		panDeltaLat = 0.0;
		panDeltaLon = 0.0;
		panStartLat = 0.0;
		panStartLon = 0.0;
		panLength = 0.0;
		panStart = 0.0;

		if (skySafari != null)
		{
			skySafari.restartTimers();
			skySafari.centerCoordsChanged();
		}
		
		setNeedsDisplay();
	}
	
	/**
	 * Ends a telescope pan by centering on and locking the telescope, then restarts the timers
	 * and, with an open telescope, the scope timer.
	 */
	public void stopPanToTelescope()
	{
		stopPanTimer();
		panningToScope = false;

		SkyChart.centerTelescope();
		SkyChart.setTelescopeLocked(true);
		
		panDeltaLat = 0.0;
		panDeltaLon = 0.0;
		panStartLat = 0.0;
		panStartLon = 0.0;
		panLength = 0.0;
		panStart = 0.0;

		if (skySafari != null)
		{
			skySafari.restartTimers();
			skySafari.centerCoordsChanged();
			
			if (Telescope.isTelescopeOpen())
				skySafari.startScopeTimer();
		}
	}
	
	/**
	 * Called on the UI thread with the saved image's content path, and success true only when that
	 * path is not null.
	 */
	public interface BitmapBuiltListener {
		void onBitmapBuilt(String photoUrl, boolean success);
	}
	
	/**
	 * Asks the renderer to capture the next frame and forces a draw. A background thread polls
	 * every 20 ms until the bitmap is there, saves it to the device media store under a titled
	 * name, then posts the result to the listener on the UI thread. The poll has no timeout.
	 */
	public void buildBitmapCache(final BitmapBuiltListener listener)
	{
		renderer.buildBitmapCache();
		requestRender();
		new Thread(){
			
			public void run(){
				final Bitmap[] bmp = new Bitmap[1];
				while(bmp[0] == null){
					try{
						Thread.sleep(20);
					}catch(Exception ignored){}
					bmp[0] = renderer.getBitmapCache();
				}
				final String pathofBmp =
					    MediaStore.Images.Media.insertImage(
					            getContext().getContentResolver(),
					            bmp[0],
					            "Sky Photo - " + new Date().toString(),
					            null);
				post(new Runnable(){

					@Override
					public void run() {
						listener.onBitmapBuilt(pathofBmp, pathofBmp != null);
					}
				});
				
			}
			
		}.start();
		
	}
	
	public void onDestroy()
	{
	}
}
