package com.norvelin.skysafari;

// Written by hand, as no Gradle build makes it.
public final class BuildConfig
{
	public static final String APPLICATION_ID = "com.norvelin.skysafari";

	// The asset packs that the app downloads, in download order.
	public static final String[] ASSETPACK_NAMES = { "defaults", "skydata" };
}
