/*
 * Drives AssetPack through the stubbed pack source that AppFixture's start uses: a full two-pack
 * download, a second start with packs present, the counts and logs partway through, file listing
 * and opening, and failures. Failures come from hand-made AssetPackState values passed to
 * onAssetPackStateUpdate, or from an empty directory as SOURCE_PROPERTY; the exits they cause are
 * caught with exitStatus.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AssetPackTest extends AppFixture
{
	@Test
	public void packsDownloadOneAfterAnotherThenTheChartAndSettingsUseThem()
	{
		start();
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<String> titles = new ArrayList<>();
		ArrayList<Integer> bar = new ArrayList<>();
		// Samples the dialog every 20 ms of looper time, at most 200 times (4 s), keeping each
		// title once and every progress value.
		for (int i = 0; i < 200 && progress.isShowing(); i++)
		{
			String title = shadowOf(progress).getTitle().toString();
			if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title))
				titles.add(title);
			bar.add(progress.getProgress());
			idle(20);
		}

		// Packs download one at a time, so the title counts down from two to one.
		assertEquals(Arrays.asList("Downloading 2 data packs", "Downloading 1 data pack"), titles);
		// The bar is above zero at the first sample and higher at the last.
		assertTrue(bar.get(bar.size() - 1) > bar.get(0) && bar.get(0) > 0);
		assertFalse(SkyDatabase.objects.isEmpty());
		assertFalse(activity.settings.isSettingsLoadedWithoutAssets());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Additional data has been downloaded and is now in use.", shadowOf(alert).getMessage());

		// the alert's button starts the orbital elements' check afresh
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		long lastCheck = System.currentTimeMillis() - 1000;
		// commit, not apply, so the value is stored before the click.
		prefs.edit().putLong(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, lastCheck).commit();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertNotEquals(lastCheck, prefs.getLong(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, lastCheck));
	}

	@Test
	public void secondStartDownloadsNothing()
	{
		startWithPacks();
		controller.pause().stop().destroy();

		// A new start after a full teardown must find the packs already present and load from them
		// without a progress dialog.
		start();

		assertTrue(AssetPack.getInstance().assetsDownloaded());
		// Passes when the latest dialog is not a progress dialog, or is one no longer showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(SkyDatabase.objects.isEmpty());
		assertFalse(activity.settings.isSettingsLoadedWithoutAssets());
	}

	@Test
	public void countsBeforeDuringAndAfterADownload()
	{
		// Before any download both packs count as missing, listed in BuildConfig's order.
		AssetPack assetPack = AssetPack.getInstance();
		assertFalse(assetPack.assetsDownloaded());
		assertEquals(2, assetPack.downloadingCnt());
		assertEquals(Arrays.asList("defaults", "skydata"), assetPack.getUndownloadedPacks());

		assertTrue(assetPack.startMonitoringAssetDownload());
		// Waits in 20 ms steps until the defaults pack is in; a full file URL naming the pack
		// matches as a pack-relative path does.
		for (int i = 0; i < 200 && !assetPack.assetsDownloadedForPartialPath("file:///assetpack/defaults/settings.txt"); i++)
			idle(20);
		// At that point skydata is still downloading, and an unknown pack counts as not
		// downloaded.
		assertFalse(assetPack.assetsDownloadedForPartialPath("skydata/objects.txt"));
		assertFalse(assetPack.assetsDownloadedForPartialPath("nopack/objects.txt"));
		assertEquals(1, assetPack.downloadingCnt());
		assetPack.logStatuses();
		// logStatuses writes two lines under the tag AssetPack, the second indented to line up
		// with the first.
		assertTrue(logged("logStatuses: downloaded = [defaults]") && logged("           : downloading = [skydata]"));

		idle(2000);
		assertTrue(assetPack.assetsDownloaded());
		assertEquals(0, assetPack.downloadingCnt());
		assertEquals(new ArrayList<String>(), assetPack.getUndownloadedPacks());
		assetPack.logStatuses();
		assertTrue(logged("logStatuses: downloaded = [defaults, skydata]") && logged("           : downloading = []"));
	}

	private static boolean logged(String message)
	{
		for (ShadowLog.LogItem log: ShadowLog.getLogsForTag("AssetPack"))
			if (log.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void packFilesListAndOpen() throws Exception
	{
		startWithPacks();
		AssetPack assetPack = AssetPack.getInstance();

		// A directory in a pack lists its file names, a file path lists itself as one entry, and
		// an unknown pack gives null.
		assertArrayEquals(new String[] { "objects.txt" }, assetPack.getAssetsForDir("file:///assetpack/skydata"));
		assertArrayEquals(new String[] { "defaults/settings.txt" }, assetPack.getAssetsForDir("defaults/settings.txt"));
		assertNull(assetPack.getAssetsForDir("nopack"));

		byte[] source = Files.readAllBytes(Paths.get("stubs/assetpacks/skydata/objects.txt"));
		// The percent-escaped name, %2E being an encoded dot, must open the same bytes as the
		// plain one.
		for (String path: new String[] { "skydata/objects.txt", "skydata/objects%2Etxt" })
		{
			AssetFileDescriptor afd = assetPack.openFd(path);
			try (InputStream in = afd.createInputStream())
			{
				assertArrayEquals(source, in.readAllBytes());
			}
		}
		// A missing file or pack gives null, not an exception.
		assertNull(assetPack.openFd("skydata/missing.txt"));
		assertNull(assetPack.openFd("nopack/objects.txt"));
	}

	private static AssetPackState state(final String name, final int status, final int errorCode)
	{
		return new AssetPackState()
		{
			public String name() { return name; }
			public int status() { return status; }
			public int errorCode() { return errorCode; }
			public long bytesDownloaded() { return 0; }
			// 2048 × 1024 bytes is 2048 KB, the size the storage message must show.
			public long totalBytesToDownload() { return 2048 * 1024; }
			public int transferProgressPercentage() { return 0; }
		};
	}

	@Test
	public void aPackThatCantBeHadEndsTheApp() throws Exception
	{
		// An empty temporary directory as the pack source means no pack can be had; the app must
		// end with status -1 within 100 ms of looper time.
		System.setProperty(AssetPackManager.SOURCE_PROPERTY, Files.createTempDirectory("nopacks").toString());
		try
		{
			assertEquals(Integer.valueOf(-1), exitStatus(new Runnable() { public void run() { start(); idle(100); } }));
		}
		finally
		{
			System.clearProperty(AssetPackManager.SOURCE_PROPERTY);
		}
	}

	@Test
	public void tooLittleStorageSaysHowMuchIsNeededThenEndsTheApp()
	{
		start();
		// A failed state for skydata, as if the device lacked storage.
		AssetPack.getInstance().onAssetPackStateUpdate(state("skydata", AssetPackStatus.FAILED, AssetPackErrorCode.INSUFFICIENT_STORAGE));

		final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download Problem", shadowOf(alert).getTitle());
		assertTrue(shadowOf(alert).getMessage().toString().contains(" 2048 KB"));
		// Dismissing the storage alert ends the app with status -1.
		assertEquals(Integer.valueOf(-1), exitStatus(new Runnable() { public void run() { alert.dismiss(); idle(10); } }));
	}

	@Test
	public void waitingForWifiAsksOnceAndARefusalEndsTheApp()
	{
		start();
		int dialogs = ShadowDialog.getShownDialogs().size();
		AssetPack.getInstance().onAssetPackStateUpdate(state("defaults", AssetPackStatus.WAITING_FOR_WIFI, 0));
		AssetPack.getInstance().onAssetPackStateUpdate(state("defaults", AssetPackStatus.WAITING_FOR_WIFI, 0));
		// The same WAITING_FOR_WIFI update twice shows just one new dialog.
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

		final AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Integer.valueOf(-1), exitStatus(new Runnable()
		{
			// The negative button is the refusal, which ends the app with status -1.
			public void run() { confirmation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle(10); }
		}));
	}
}
