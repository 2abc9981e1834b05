/*
 * Tracks the Play asset packs named in the build configuration, shows their download progress, and
 * resolves asset paths into listings or file descriptors inside those packs. Construction
 * registers a state listener and queries every pack that has no location yet. Listener updates and
 * finished getPackStates or fetch tasks all flow through onAssetPackStateUpdate into the
 * assetPackStates map, and updateCounts derives downloadingCnt from that map.
 * startMonitoringAssetDownload enables the progress dialog and calls fetchNext, which requests one
 * not-installed pack at a time; each completion fetches the next. When none remain, the chart and
 * settings are refreshed, and a failure ends the process.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A shared instance is normally reached through getInstance, but the constructor is public, and
 * every instance registers its own listener with the manager.
 */
public class AssetPack {
    private static String TAG = "AssetPack";
    public static String ASSETPACK_PREFIX = "file:///assetpack/";

    private final AssetPackManager assetPackManager;
    private final AssetManager assetManager;
    private final HashMap<String, AssetPackState> assetPackStates;
    /**
     * Pack names from BuildConfig in their build order; fetchNext walks this order, so earlier
     * packs are requested first.
     */
    private final ArrayList<String> assetPackNames;
    /**
     * Set once the cellular-data confirmation has been requested, so later WAITING_FOR_WIFI
     * updates for any pack do not open it again.
     */
    private boolean waitForWifiConfirmationShown = false;
    /**
     * Created lazily by onAssetDownloadUpdate and set back to null whenever it is dismissed, so a
     * later update builds a fresh dialog with a fresh baseline.
     */
    private ProgressDialog progressDialog;
    private AssetPackStateUpdateListener assetPackStateUpdateListener;

    /**
     * Largest byte progress shown so far, measured from startingDownloadByteCount; it only grows,
     * so a smaller later total never moves the bar backwards.
     */
    private int downloadProgressByteCount;
    /**
     * Largest summed transfer percentage shown so far, used for the bar when byte totals are not
     * available.
     */
    private int transferProgressPercentCount;
    /**
     * Bytes already downloaded across all stored states when the current dialog was created;
     * subtracting it makes the bar start at zero.
     */
    private int startingDownloadByteCount;
    /**
     * False until startMonitoringAssetDownload; until then, updates build no dialog and a finished
     * download shows no completion alert.
     */
    private boolean readyForProgressDialog;
    /**
     * Number of listed packs whose status is PENDING, DOWNLOADING, TRANSFERRING or NOT_INSTALLED,
     * recomputed by every updateCounts call.
     */
    private int downloadingCnt;

    /**
     * Feeds the result of a getPackStates or fetch task back into the shared state; callerName
     * only prefixes the log message.
     */
    private class AssetPackStatusCompleteListener implements OnCompleteListener<AssetPackStates> {
        private String callerName = "";
        private String assetPackName = "";

        public AssetPackStatusCompleteListener(String callerName, String assetPackName) {
            this.callerName = callerName;
            this.assetPackName = assetPackName;
        }

        /**
         * Each pack in the result takes the same path as listener updates, so a COMPLETED result
         * from the initial query can also trigger the next fetch.
         */
        public void onComplete(Task<AssetPackStates> task) {
            try {
                AssetPackStates results = task.getResult();
                for (AssetPackState state: results.packStates().values()) {
                    onAssetPackStateUpdate(state);
                }
            } catch (RuntimeExecutionException e) {
                // When the task itself failed, a FAILED state with zero counts is stored directly,
                // without calling onAssetPackStateUpdate, so no alert or exit follows;
                // updateCounts then leaves this pack out of downloadingCnt, and fetchNext skips
                // it.
                AssetPackState state = new AssetPackState() {
                    public String name() { return assetPackName; }
                    public int status() { return AssetPackStatus.FAILED; }
                    public String b() { return null; }
                    public long bytesDownloaded() { return 0; }
                    public int a() { return 0; }
                    public long totalBytesToDownload() { return 0; }
                    public int transferProgressPercentage() { return 0; }
                    public int errorCode() { return 0; }
                };
                assetPackStates.put(assetPackName, state);

                Log.d(TAG, callerName + e.getMessage());
            }
        }
    }

    private static AssetPack currentInstance;
    /**
     * Returns null while the application context is unavailable and caches nothing, so a later
     * call can still create the instance.
     */
    public static AssetPack getInstance() {
        if (currentInstance == null) {
            Context appContext = MyApplication.getAppContext();
            if (appContext == null) {
                return null;
            }
            currentInstance = new AssetPack(appContext);
        }
        return currentInstance;
    }
    /**
     * Clears listeners and dismisses any dialog before dropping the instance; the next getInstance
     * builds a new one that registers and queries again.
     */
    public static void destroyInstance() {
        if (currentInstance != null) {
            currentInstance.onDestroy();
        }
        currentInstance = null;
    }

    public AssetPack(Context context) {
        assetPackNames = new ArrayList<String>();
        for (String assetPackName: BuildConfig.ASSETPACK_NAMES) {
            assetPackNames.add(assetPackName);
        }
        assetPackManager = AssetPackManagerFactory.getInstance(context);
        assetManager = context.getAssets();
        assetPackStates = new HashMap<>();

        // Seeds assetPackStates with a placeholder for every listed pack before anything else
        // reads the map: COMPLETED when the pack already has a location, NOT_INSTALLED otherwise.
        updateCounts();

        assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
            @Override
            public void onStateUpdate(AssetPackState state) { onAssetPackStateUpdate(state); }
        };
        assetPackManager.registerListener(assetPackStateUpdateListener);

        // Only packs without a location are queried; their reported states then replace the
        // NOT_INSTALLED placeholders through AssetPackStatusCompleteListener.
        ArrayList<String> undownloadedPackNames = getUndownloadedPacks();
        for (String assetPackName: undownloadedPackNames) {
            Task<AssetPackStates> result = assetPackManager.getPackStates(Collections.singletonList(assetPackName));
            result.addOnCompleteListener(new AssetPackStatusCompleteListener("getPackStates: ", assetPackName));
        }
    }

    /**
     * For example, "sub.folder" becomes "sub_folder".
     */
    private String manglePackName(String packName) {
        // Periods aren't allowed in AssetPack names, so we replace them with _
        return packName.replace(".", "_");
    }

    /**
     * Every underscore becomes a period, so "sub_folder" becomes "sub.folder".
     */
    private String unmanglePackName(String packName) {
        // Restore any replaced periods
        return packName.replace("_", ".");
    }

    private String assetPackFromAsset(String path) {
        // Extract the AssetPack name from an asset like:
        // "folder/somefile.txt" where "folder" is the AssetPack name
        // "parent/sub.folder/somefile.txt" where "sub_folder" is the AssetPack name; this is checked first
        if (path == null) {
            return null;
        }

        // strip off the asset pack prefix
        if (path.startsWith(ASSETPACK_PREFIX)) {
            path = path.substring(ASSETPACK_PREFIX.length());
        }

        String pathParts[] = path.split("/");
        String assetPackName = null;
        // A path made only of slashes, such as "/", splits into zero parts because split drops
        // trailing empty strings.
        if (pathParts.length == 0) {
            return assetPackName;
        }

        final String firstName = pathParts[0];
        if (pathParts.length > 1) {
            String secondName = manglePackName(pathParts[1]);
            if (assetPackNames.contains(secondName)) {
                assetPackName = secondName;
                Log.d(TAG, "assetPackFromAsset " + secondName);
            }
        }
        // The first part is compared without mangling, so a top-level folder is accepted only when
        // it matches a pack name exactly.
        if (assetPackName == null) {
            if (assetPackNames.contains(firstName)) {
                assetPackName = firstName;
            }
        }
        return assetPackName;
    }

    private String pathFromAssetPack(String path) {
        // Strip off any folders to the left of the AssetPack name.  If the pack name isn't in the
        // path but its periods can be restored, return the restored name.  Otherwise, just
        // return the original path

        String packName = assetPackFromAsset(path);
        if (packName == null) {
            return path;
        }

        // indexOf finds the first occurrence of the mangled name; for "parent/sub.folder/a.txt"
        // with pack "sub_folder", it gives -1 because the path holds the period form.
        int rootPosition = path.indexOf(packName);
        if (rootPosition < 0) {
            // The file part is dropped here: "parent/sub.folder/a.txt" yields just "sub.folder".
            String restoredPackName = unmanglePackName(packName);
            if (!restoredPackName.equals(packName)) {
                Log.d(TAG, "pathFromAssetPack: '" + path + "' -> " + restoredPackName + "'");
                return restoredPackName;
            }
        }

        if (rootPosition < 0) {
            Log.d(TAG, "pathFromAssetPack: cannot find a valid path for '" + path + "' in AssetPack " + packName + "'");
        }

        if (rootPosition < 2) {
            // for some reason, we couldn't find the start of the asset pack -- just give up
            Log.d(TAG, "pathFromAssetPack: '" + path + "' unchanged");
            return path;
        }

        // remove any folders leading up to the Asset Pack name
        String strippedPath = path.substring(rootPosition);
        Log.d(TAG, "pathFromAssetPack: '" + path + "' -> " + strippedPath + "'");

        return strippedPath;
    }

    /**
     * Failed, cancelled and wifi-waiting packs count as finished here, because updateCounts leaves
     * them out of downloadingCnt.
     */
    public boolean assetsDownloaded() {
        updateCounts();
        return (downloadingCnt == 0);
    }

    /**
     * Decided only by whether the manager has a location for the pack, not by the stored state. A
     * bare pack name such as "stars" resolves to itself, and null or unrecognized paths give
     * false.
     */
    public boolean assetsDownloadedForPartialPath(String partialPath) {
        boolean ret = false;
        String assetPackName = assetPackFromAsset(partialPath);

        if (assetPackName == null) {
            return ret;
        }

        // if we cannot get a location, then we haven't downloaded the pack yet
        AssetPackLocation location = assetPackManager.getPackLocation(assetPackName);
        if (location != null) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * The dialog is enabled before the first update so it can appear at once when packs remain;
     * the result tells whether a fetch was started.
     */
    public boolean startMonitoringAssetDownload() {
        updateCounts();
        readyForProgressDialog = true;
        onAssetDownloadUpdate("");
        return(fetchNext());
    }

    public int downloadingCnt() {
        updateCounts();
        return(downloadingCnt);
    }

    /**
     * Requests only the first NOT_INSTALLED pack in assetPackNames order. A pack that is already
     * PENDING or DOWNLOADING is not requested again, so the result is false while it runs, and
     * onAssetDownloadSucceeded calls this again to chain the rest.
     */
    public boolean fetchNext() {
        boolean stillDownloading = false;
        updateCounts();

        for (String key: assetPackNames) {
            AssetPackState state = assetPackStates.get(key);
            if (state != null && state.status() == AssetPackStatus.NOT_INSTALLED) {
                stillDownloading = true;
                Log.d(TAG, "fetchNext: fetching " + key);

                Task<AssetPackStates> result = assetPackManager.fetch(Collections.singletonList(key));
                result.addOnCompleteListener(new AssetPackStatusCompleteListener("fetch: ", key));
                break;
            }
        }

        return(stillDownloading);
    }

    /**
     * Each bare pack name is passed as a path, so this lists the packs that the manager has no
     * location for.
     */
    public ArrayList<String> getUndownloadedPacks() {
        ArrayList<String> packNames = new ArrayList<>();
        for (String assetPackName: assetPackNames) {
            boolean downloaded = assetsDownloadedForPartialPath(assetPackName);
            if (!downloaded) {
                packNames.add(assetPackName);
            }
        }

        return packNames;
    }

    /**
     * Returns null when the pack has no location yet, when the path is missing, or when listing
     * fails; a path that is a file yields a one-element array holding the original path.
     */
    public String[] getAssetsForDir(String path) {
        String assetPackName = assetPackFromAsset(path);
        AssetPackLocation location = assetPackManager.getPackLocation(assetPackName);
        if (location == null) {
            // can't find it yet -- return early
            return null;
        }

        String localPath = pathFromAssetPack(path);
        String assets[] = null;
        try {
            // storage method 1: file is packaged in the APK
            if (location.packStorageMethod() == 1) {
                assets = assetManager.list(localPath);
            } else {
                // Other storage methods keep the files on disk, so the stripped path is resolved
                // against the pack's assetsPath.
                File dir = new File(location.assetsPath(), localPath);
                if (dir.isDirectory()) {
                    assets = dir.list();
                } else if (dir.isFile()) {
                    // oops, not really a directory, so just return path itself
                    assets = new String[1];
                    assets[0] = path;
                }
            }
        } catch (IOException e) {
            assets = null;
            Log.d(TAG, "getAssetsForDir: can't list files for " + path);
            System.out.println(e);
        } catch (SecurityException e) {
            assets = null;
            Log.d(TAG, "getAssetsForDir: can't access " + path);
            System.out.println(e);
        }
        return assets;
    }

    /**
     * With insufficient storage and a live activity, an alert is shown in which the button, the
     * back key and dismissal all end the process; any other error code exits at once.
     */
    private void onAssetDownloadFailed(final String assetPackName, int errorCode) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        final SkySafariActivity skyActivity = SkySafariActivity.currentInstance;
        if (errorCode == AssetPackErrorCode.INSUFFICIENT_STORAGE && skyActivity != null) {
            String format = skyActivity.getString(R.string.generic_app_notenoughspacemessage);
            // Sums totalBytesToDownload over every stored state and converts it to kilobytes by
            // integer division, so 3,000,000 and 2,048 bytes give 2931; placeholders contribute
            // zero.
            int totalSize = 0;
            for (AssetPackState aps: assetPackStates.values()) {
                totalSize += aps.totalBytesToDownload();
            }
            int requiredSpace = (totalSize / 1024);

            String errorMessage = String.format(format, requiredSpace);

            // show alert and call exit
            AlertDialog.Builder builder = new AlertDialog.Builder(skyActivity);
            builder.setTitle(R.string.generic_app_downloadproblem);
            builder.setMessage(errorMessage);
            builder.setNegativeButton(R.string.generic_app_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    System.exit(-1);
                }
            });
            AlertDialog alert = builder.create();
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        System.exit(-1);
                    }
                    return false;
                }
            });
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    System.exit(-1);
                }
            });
            alert.show();
            Utility.colorize(alert.getButton(AlertDialog.BUTTON_NEGATIVE).getRootView(), true, false);
            skyActivity.currentDialog = alert;
        } else {
            // download failed
            System.exit(-1);
        }
    }

    /**
     * Runs for every COMPLETED update, including results of the initial query, so it fetches the
     * next pack first and does the final work only once downloadingCnt reaches zero.
     */
    private void onAssetDownloadSucceeded(String assetPackName) {
        updateCounts();
        fetchNext();

        // The dialog closes only when nothing is left; otherwise its totals are refreshed for the
        // remaining packs.
        if (downloadingCnt == 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        } else {
            onAssetDownloadUpdate(assetPackName);
        }

        final SkySafariActivity skyActivity = SkySafariActivity.currentInstance;
        if (downloadingCnt == 0 && skyActivity != null) {
            // we have updated files: refresh the chart
            if (SkyChart.getCSkyChartPtr() != 0) {
                SkyChart.refreshAssets(skyActivity);
                SkyChart.setNeedsComputation(true);
            }

            // We only "need" the assets for initial settings
            // on subsequent initializations, we don't need them
            if (!skyActivity.settings.isSettingsLoaded() || skyActivity.settings.isSettingsLoadedWithoutAssets()) {
                // Settings are loaded only if they are not loaded yet or were loaded without
                // assets. In the two listed variants they come from a file passed by intent, which
                // is read once and then deleted and forgotten; otherwise they come from the
                // defaults.
                if (CommonActivity.PLUTO_SAFARI || CommonActivity.SKY_WEEK) {
                    if (skyActivity.settingsFileFromIntent != null) {
                        File settingsFile = new File(skyActivity.settingsFileFromIntent);
                        skyActivity.settings.readFromFile(settingsFile);
                        settingsFile.delete();
                        skyActivity.settingsFileFromIntent = null;
                    }
                } else {
                    skyActivity.settings.readFromDefaults();
                }
            }
            skyActivity.chartView.setNeedsDisplay();

            // done with download, tell the user
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SkySafariActivity skyActivity = SkySafariActivity.currentInstance;
                    if (CommonActivity.SKY_PORTAL) {
                        skyActivity.showCEQuickHelp();
                    }

                    // set the time for the first update
                    if (!CommonActivity.SKY_WEEK) {
                        // reset the "lastUpdateTime" for this update
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(skyActivity);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        String key = SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY;
                        prefsEditor.remove(key);
                        // commit writes synchronously, so the removal is stored before the checks
                        // below start.
                        prefsEditor.commit();

                        // go and do the update
                        skyActivity.doOrbitalElementCheck();
                        skyActivity.doPostLicenseTasks();
                    }
                }
            };
            // The completion alert appears only after monitoring has started, so packs finishing
            // during construction show nothing.
            if (readyForProgressDialog) {
                AlertDialog alert = Utility.showAlert(skyActivity, skyActivity.getString(R.string.assetupdater_additionaldatainuse), clickListener);
                alert.setOnDismissListener(skyActivity);
                skyActivity.currentDialog = alert;
            }
        }
    }

    /**
     * totalTransferPercent counts percent points: a completed pack adds 100 and a
     * transferring pack adds its percentage. For example, with 3 packs, one complete and one at
     * 40%, it is 140 out of a possible 300.
     */
    private void onAssetDownloadUpdate(String assetPackName) {
        // one of the assetPacks has updated or downloaded.  compute new progress totals
        int totalBytesToDownload = 0;
        int totalBytesDownloaded = 0;
        int totalTransferPercent = 0;

        // Placeholder and failed states add zero bytes, and PENDING and DOWNLOADING packs add no
        // percent points.
        for (AssetPackState state: assetPackStates.values()) {
            totalBytesToDownload += state.totalBytesToDownload();
            totalBytesDownloaded += state.bytesDownloaded();
            if (state.status() == AssetPackStatus.COMPLETED) {
                totalTransferPercent += 100;
            } else if (state.status() == AssetPackStatus.TRANSFERRING) {
                totalTransferPercent += state.transferProgressPercentage();
            }
        }

        SkySafariActivity skyActivity = SkySafariActivity.currentInstance;
        if (skyActivity != null) {
            // Nothing is shown before monitoring starts or once no pack is left.
            if (downloadingCnt > 0 && readyForProgressDialog) {
                if (progressDialog == null) {
                    // The baseline is captured only when a new dialog is made, so with 5 MB
                    // already downloaded out of 20 MB, the bar runs from 0 to 15 MB.
                    startingDownloadByteCount = totalBytesDownloaded;
                    downloadProgressByteCount = 0;
                    transferProgressPercentCount = 0;
                    progressDialog = new SSProgressDialog(skyActivity);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgressNumberFormat("");
                }
                // update it with the current totals in bytes?  percent completed?
                String downloadStr = String.format(skyActivity.getString(R.string.assetupdater_downloadingCnt_plural), downloadingCnt);
                // The plural string receives the count through String.format; a single pack uses
                // the singular string instead.
                if (downloadingCnt == 1) {
                    downloadStr = skyActivity.getString(R.string.assetupdater_downloadingCnt);
                }

                progressDialog.setTitle(downloadStr);

                int currentDownloaded = totalBytesDownloaded - startingDownloadByteCount;
                int currentAvailable = totalBytesToDownload - startingDownloadByteCount;

                if (currentDownloaded > downloadProgressByteCount) {
                    downloadProgressByteCount = currentDownloaded;
                }
                if (totalTransferPercent > transferProgressPercentCount) {
                    transferProgressPercentCount = totalTransferPercent;
                }

                // Byte totals can be zero, for example while only placeholders or pending states
                // exist; the bar then uses percent points, with a maximum of 100 per stored state,
                // and the title switches to installing.
                if (currentAvailable > 0) {
                    progressDialog.setMax(currentAvailable);
                    progressDialog.setProgress(downloadProgressByteCount);
                } else {
                    if (downloadingCnt > 0) {
                        progressDialog.setMax(assetPackStates.size() * 100);
                        progressDialog.setProgress(transferProgressPercentCount);
                    } else {
                        progressDialog.setIndeterminate(true);
                    }
                    progressDialog.setTitle(skyActivity.getString(R.string.assetupdater_installingFiles));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                Log.d(TAG, String.format(" onAssetDownloadUpdate: " + assetPackName + ": downloaded = %d, total = %d, transferred = %d, starting = %d",
                        currentDownloaded, currentAvailable, transferProgressPercentCount, startingDownloadByteCount));

            }
        }
    }

    /**
     * Single entry point for every reported state; the map and counts are updated before the
     * dispatch, so the handlers below already see this state stored.
     */
    public void onAssetPackStateUpdate(AssetPackState assetPackState) {
        assetPackStates.put(assetPackState.name(), assetPackState);
        updateCounts();

        switch (assetPackState.status()) {
            case AssetPackStatus.PENDING:
                Log.d(TAG, "onAssetPackStateUpdate: " + assetPackState.name() + ": Pending");
                onAssetDownloadUpdate(assetPackState.name());
                break;

            case AssetPackStatus.DOWNLOADING:
                long total = assetPackState.totalBytesToDownload();
                // With a zero total, the division gives NaN or infinity, which only reaches the
                // log text.
                double progress = assetPackState.bytesDownloaded() * 100.0 / total;
                Log.d(TAG, String.format("onAssetPackStateUpdate: " + assetPackState.name() + ": downloading, percent done = %.2f", progress));
                onAssetDownloadUpdate(assetPackState.name());
                break;

            case AssetPackStatus.TRANSFERRING:
                Log.d(TAG, String.format("onAssetPackStateUpdate: " + assetPackState.name() + ": transferring, percent done = %d",
                        assetPackState.transferProgressPercentage()));
                onAssetDownloadUpdate(assetPackState.name());
                break;

            case AssetPackStatus.COMPLETED:
                Log.d(TAG, "onAssetPackStateUpdate: " + assetPackState.name() + ": Ready to Use");
                onAssetDownloadSucceeded(assetPackState.name());
                break;

            case AssetPackStatus.FAILED:
                Log.e(TAG, String.format("onAssetPackStateUpdate: %s: download failed with %d", assetPackState.name(),
                        assetPackState.errorCode()));
                onAssetDownloadFailed(assetPackState.name(), assetPackState.errorCode());
                break;

            // A cancellation is handled like a failure, using its own error code.
            case AssetPackStatus.CANCELED:
                Log.d(TAG, "onAssetPackStateUpdate: " + assetPackState.name() + ": Cancelled");
                onAssetDownloadFailed(assetPackState.name(), assetPackState.errorCode());
                break;

            case AssetPackStatus.WAITING_FOR_WIFI:
                Log.d(TAG, "onAssetPackStateUpdate: " + assetPackState.name() + ": Waiting for WIFI");

                // ask the user whether to download over cellular data
                // do this one time only!

                Activity currentActivity = CommonActivity.currentActivity;
                // The confirmation is requested for the first waiting pack only; acceptance just
                // logs.
                if (!waitForWifiConfirmationShown && currentActivity != null) {
                    Task<Integer> result = assetPackManager.showCellularDataConfirmation(currentActivity);
                    result.addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer resultCode) {
                            if (resultCode == Activity.RESULT_OK) {
                                Log.d(TAG, "Confirmation dialog has been accepted.");
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                Log.d(TAG, "Confirmation dialog has been denied by the user.");
                                // A denial goes through onAssetDownloadFailed with this state's
                                // error code.
                                onAssetDownloadFailed(assetPackState.name(), assetPackState.errorCode());
                            }
                        }
                    });
                    waitForWifiConfirmationShown = true;
                }
                break;

            // Nothing is requested here; fetchNext decides when a not-installed pack is fetched.
            case AssetPackStatus.NOT_INSTALLED:
                Log.d(TAG, "onAssetPackStateUpdate: " + assetPackState.name() + ": Has not started download");
                break;

            default:
                Log.d(TAG, "onAssetPackStateUpdate: " + assetPackState.name() + ": status = " + assetPackState.status());
                break;
        }
    }

    /**
     * clearListeners removes every listener registered with the manager, not only the one this
     * instance added.
     */
    void onDestroy() {
        assetPackManager.clearListeners();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns a read-only descriptor covering the asset's byte range through the pack's
     * AssetLocation, or null when the pack, the location or the file cannot be found.
     */
    public AssetFileDescriptor openFd(String assetPath) {
        String assetPackName = assetPackFromAsset(assetPath);
        if (assetPackName == null) {
            Log.d(TAG, "openFd: failed to find assetPack for " + assetPath);
            return null;
        }

        String relativePath = pathFromAssetPack(assetPath);
        AssetLocation assetLocation = assetPackManager.getAssetLocation(assetPackName, relativePath);
        if (assetLocation == null) {
            // A second lookup uses the result of Utility.urlDecode, and only when that result
            // differs from the original path.
            String decodedRelativePath = Utility.urlDecode(relativePath);
            if (!decodedRelativePath.equals(relativePath)) {
                assetLocation = assetPackManager.getAssetLocation(assetPackName, decodedRelativePath);
            }
            if (assetLocation == null) {
                Log.d(TAG, "openFd: failed to find location for " + assetPackName + ", " + relativePath + ", " + decodedRelativePath);
                return null;
            }
        }

        AssetFileDescriptor afd = null;
        try {
            ParcelFileDescriptor parcelFd = ParcelFileDescriptor.open(new File(assetLocation.path()), ParcelFileDescriptor.MODE_READ_ONLY);
            if (parcelFd != null) {
                // The offset and size let the descriptor address an asset stored inside a larger
                // file.
                afd = new AssetFileDescriptor(parcelFd, assetLocation.offset(), assetLocation.size());
            } else {
                Log.d(TAG, "openFd: failed to create ParcelFileDescriptor for " + assetPackName + ", " + relativePath);
            }
        } catch (IOException e) {
            Log.d(TAG, "openFd: failed to open " + relativePath);
            System.out.println(e);
        }

        return afd;
    }

    /**
     * Diagnostic only: updateCounts first gives every listed pack an entry, and the packs are then
     * grouped by stored status and logged.
     */
    public void logStatuses() {
        updateCounts();
        // split up the results into 3 groups:
        //  1) completed downloads
        //  2) packs that failed, were cancelled or are waiting for WIFI
        //  3) packs we haven't finished downloading yet

        ArrayList<String> completedNames = new ArrayList<>();
        ArrayList<String> downloadingNames = new ArrayList<>();
        ArrayList<String> wontDownloadNames = new ArrayList<>();

        for (String key: assetPackNames) {
            AssetPackState state = assetPackStates.get(key);
            if (state != null) {
                switch (state.status()) {
                    case AssetPackStatus.COMPLETED: {
                        completedNames.add(key);
                        break;
                    }
                    case AssetPackStatus.PENDING:
                    case AssetPackStatus.DOWNLOADING:
                    case AssetPackStatus.TRANSFERRING:
                    // NOT_INSTALLED is grouped with the downloading packs, matching how
                    // updateCounts counts it.
                    case AssetPackStatus.NOT_INSTALLED: {
                        downloadingNames.add(key);
                        break;
                    }
                    case AssetPackStatus.FAILED:
                    case AssetPackStatus.CANCELED:
                    case AssetPackStatus.WAITING_FOR_WIFI: {
                        wontDownloadNames.add(key);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        Log.d(TAG, "logStatuses: downloaded = " + completedNames);
        if (wontDownloadNames.size() > 0) {
            Log.d(TAG, "           : wontDownload = " + wontDownloadNames);
        }
        Log.d(TAG, "           : downloading = " + downloadingNames);
    }

    /**
     * Every listed pack without a stored state gets a placeholder with zero byte counts: COMPLETED
     * if the manager already has a location for it, otherwise NOT_INSTALLED. Packs that already
     * have a state keep it.
     */
    private void updateCounts() {
        downloadingCnt = 0;

        for (final String assetPackName: assetPackNames) {
            AssetPackState state = assetPackStates.get(assetPackName);
            int status;
            if (state != null) {
                status = state.status();
            } else {
                if (assetPackManager.getPackLocation(assetPackName) != null ) {
                    status = AssetPackStatus.COMPLETED;
                } else {
                    status = AssetPackStatus.NOT_INSTALLED;
                }
                final int finalStatus = status;
                AssetPackState placeholderState = new AssetPackState() {
                    public String name() { return assetPackName; }
                    public int status() { return finalStatus; }
                    public String b() { return null; }
                    public long bytesDownloaded() { return 0; }
                    public int a() { return 0; }
                    public long totalBytesToDownload() { return 0; }
                    public int transferProgressPercentage() { return 0; }
                    public int errorCode() { return 0; }
                };
                assetPackStates.put(assetPackName, placeholderState);
            }

            // Only PENDING, DOWNLOADING, TRANSFERRING and NOT_INSTALLED are counted; any other
            // status value, including ones not named here, is not.
            if (status != AssetPackStatus.COMPLETED
                    && status != AssetPackStatus.FAILED
                    && status != AssetPackStatus.CANCELED
                    && status != AssetPackStatus.WAITING_FOR_WIFI) {
                if (status == AssetPackStatus.PENDING
                        || status == AssetPackStatus.DOWNLOADING
                        || status == AssetPackStatus.TRANSFERRING
                        || status == AssetPackStatus.NOT_INSTALLED) {
                    downloadingCnt += 1;
                }
            }
        }
    }
}
