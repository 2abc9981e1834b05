package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class Utility
{
	static final int NIGHT_VISION_TEXT_COLOR = 0xffff3030;
	static final int NIGHT_VISION_BACKGROUND_COLOR = 0xff000000;
	static final int TEXT_COLOR = 0xffffffff;
	static final int BACKGROUND_COLOR = 0xff202020;

	static SoundPool soundPool;
	// Sound ids by resource id, and the volumes of sounds that play once loaded.
	private static final HashMap<Integer, Integer> soundIDs = new HashMap<Integer, Integer>();
	private static final HashMap<Integer, Float> pendingVolumes = new HashMap<Integer, Float>();

	public static double CLIP(double x, double min, double max)
	{
		return Math.max(min, Math.min(x, max));
	}

	// Seconds since boot: a clock that never goes back, for timing animations.
	public static double currentTimeInSeconds()
	{
		return SystemClock.elapsedRealtime() / 1000.0;
	}

	public static void runAfterDelay(Runnable runnable, long delayMillis)
	{
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}

	public static String urlDecode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return s;
		}
	}

	// Plays a raw sound resource, unless the settings turn sound effects off. A sound plays as soon
	// as it has loaded the first time.
	public static void playSound(Context context, int resID, float volume, Settings settings)
	{
		if (settings != null && !settings.soundEffects)
			return;

		if (soundPool == null)
		{
			soundPool = new SoundPool.Builder().setMaxStreams(2).build();
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				public void onLoadComplete(SoundPool pool, int soundID, int status)
				{
					Float pendingVolume = pendingVolumes.remove(soundID);
					if (status == 0 && pendingVolume != null)
						pool.play(soundID, pendingVolume, pendingVolume, 1, 0, 1.0f);
				}
			});
		}

		Integer soundID = soundIDs.get(resID);
		if (soundID == null)
		{
			soundID = soundPool.load(context, resID, 1);
			soundIDs.put(resID, soundID);
			pendingVolumes.put(soundID, volume);
		}
		else if (!pendingVolumes.containsKey(soundID))
		{
			soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
		}
	}

	public static AlertDialog showAlert(Context context, String message, DialogInterface.OnClickListener listener)
	{
		return showAlert(context, null, message, listener);
	}

	public static AlertDialog showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener)
	{
		AlertDialog alert = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.create();
		alert.show();
		colorize(alert.getButton(AlertDialog.BUTTON_POSITIVE).getRootView(), true, false);
		return alert;
	}

	// Gives the text in a view tree the app's colours, red in night vision; with background, the
	// view itself gets the app's background too.
	public static void colorize(View view, boolean text, boolean background)
	{
		boolean nightVision = SkySafariActivity.isNightVision();

		if (background)
			view.setBackgroundColor(nightVision ? NIGHT_VISION_BACKGROUND_COLOR : BACKGROUND_COLOR);

		if (text && view instanceof TextView)
			((TextView) view).setTextColor(nightVision ? NIGHT_VISION_TEXT_COLOR : TEXT_COLOR);

		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				colorize(group.getChildAt(i), text, false);
		}
	}
}
