/*
 * The loop advances the main looper in 20 ms steps until the packs report downloaded, printing
 * each new title and byte count of a showing progress dialog. It then prints the last dialog, the
 * HUD, the status line, and whether the settings and chart objects came from the packs. Nothing is
 * asserted; the output is only for reading.
 */
package com.norvelin.skysafari;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// The app's start: MyApplication and SkySafariActivity come up in Robolectric as Android would
// start them, with the asset-pack stand-in serving the packs under stubs/assetpacks. It lets the
// downloads finish and prints what the screen shows. `mvn -B test -Dtest=Launcher` runs it.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h1280dp")
public class Launcher
{
	@Test
	public void start()
	{
		SkySafariActivity activity = Robolectric.buildActivity(SkySafariActivity.class).setup().get();
		System.out.println("started: " + activity.getClass().getSimpleName() + ", packs on the device: " + AssetPack.getInstance().assetsDownloaded());

		String shown = "";
		while (!AssetPack.getInstance().assetsDownloaded())
		{
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog instanceof ProgressDialog && dialog.isShowing())
			{
				ProgressDialog progress = (ProgressDialog) dialog;
				String now = shadowOf(progress).getTitle() + ": " + progress.getProgress() + " of " + progress.getMax() + " bytes";
				// A line is printed only when its text changes, so each progress step shows once.
				if (!now.equals(shown))
					System.out.println(shown = now);
			}
			// Twenty milliseconds matches the asset-pack manager's CHUNK_DELAY, so about one chunk
			// is copied on each pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("packs on the device: " + AssetPack.getInstance().assetsDownloaded() + ", undownloaded: " + AssetPack.getInstance().getUndownloadedPacks());
		System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage() + (alert.isShowing() ? " (showing)" : ""));
		System.out.println("HUD: " + activity.hudLine.getText());
		System.out.println("status: " + activity.statusLine.getText());
		// isSettingsLoadedWithoutAssets is negated, so true here means the settings came from a
		// pack.
		System.out.println("settings from the pack: " + !activity.settings.isSettingsLoadedWithoutAssets() + ", chart objects: " + SkyDatabase.objects.size());
	}
}
