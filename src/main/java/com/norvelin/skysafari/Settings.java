package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

//----------------------------------------------------------------------------
//
//	Overview:
//
//      The app's settings. Until the asset packs are on the device they are
//      the built-in values; the defaults file in the "defaults" pack and
//      saved settings files hold "name = value" lines.
//
//----------------------------------------------------------------------------

public class Settings
{
	private static final String TAG = "Settings";
	static final String DEFAULTS_PATH = "defaults/settings.txt";

	private boolean settingsLoaded = true;
	private boolean settingsLoadedWithoutAssets = true;

	private boolean realTime = true;
	boolean nightVision = false;
	boolean soundEffects = true;

	public boolean isSettingsLoaded()
	{
		return settingsLoaded;
	}

	public boolean isSettingsLoadedWithoutAssets()
	{
		return settingsLoadedWithoutAssets;
	}

	public boolean isRealTime()
	{
		return realTime;
	}

	public void setRealTime(boolean realTime)
	{
		this.realTime = realTime;
	}

	// Reads the defaults file from its asset pack; false when the pack or the file isn't there.
	public boolean readFromDefaults()
	{
		AssetPack assetPack = AssetPack.getInstance();
		AssetFileDescriptor afd = (assetPack == null) ? null : assetPack.openFd(DEFAULTS_PATH);
		if (afd == null)
			return false;

		try (InputStream in = afd.createInputStream())
		{
			read(in);
			settingsLoadedWithoutAssets = false;
			return true;
		}
		catch (IOException e)
		{
			Log.d(TAG, "readFromDefaults: " + e);
			return false;
		}
	}

	public boolean readFromFile(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			read(in);
			return true;
		}
		catch (IOException e)
		{
			Log.d(TAG, "readFromFile: " + e);
			return false;
		}
	}

	private void read(InputStream in) throws IOException
	{
		Properties properties = new Properties();
		properties.load(in);
		realTime = Boolean.parseBoolean(properties.getProperty("realTime", String.valueOf(realTime)));
		nightVision = Boolean.parseBoolean(properties.getProperty("nightVision", String.valueOf(nightVision)));
		soundEffects = Boolean.parseBoolean(properties.getProperty("soundEffects", String.valueOf(soundEffects)));
		settingsLoaded = true;
	}
}
