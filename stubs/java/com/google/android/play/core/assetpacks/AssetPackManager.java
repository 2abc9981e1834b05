// Stand-in for the app store's pack delivery, which can't be had here. The packs are folders under
// a source folder that the system property assetpack.source names (stubs/assetpacks when unset).
// fetch copies a pack into the app's storage, a chunk every CHUNK_DELAY ms on the main looper, and reports
// PENDING, DOWNLOADING, TRANSFERRING and COMPLETED to the registered listeners on the main thread.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AssetPackManager {
    public static final String SOURCE_PROPERTY = "assetpack.source";
    private static final int CHUNK_SIZE = 256;
    private static final long CHUNK_DELAY = 20;

    final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final HashMap<String, AssetPackState> downloads = new HashMap<>();

    /**
     * In Play Core, AssetPackManager is an interface got from AssetPackManagerFactory; this stub
     * is a class with a package-private constructor that takes the Context.
     */
    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public AssetPackLocation getPackLocation(String packName) {
        File dir = installDir(packName);
        return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    public AssetLocation getAssetLocation(String packName, String assetPath) {
        AssetPackLocation location = getPackLocation(packName);
        File file = (location == null) ? null : new File(location.assetsPath(), assetPath);
        if (file == null || !file.isFile()) {
            return null;
        }
        return new AssetLocation(file.getPath(), 0, file.length());
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Task<AssetPackStates> task = new Task<>();
        HashMap<String, AssetPackState> states = new HashMap<>();
        for (String packName: packNames) {
            AssetPackState state = downloads.get(packName);
            if (state == null && getPackLocation(packName) != null) {
                long size = sizeOf(files(installDir(packName), new ArrayList<File>()));
                state = new State(packName, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, size, size, 100);
            } else if (state == null && sourceDir(packName).isDirectory()) {
                long size = sizeOf(files(sourceDir(packName), new ArrayList<File>()));
                state = new State(packName, AssetPackStatus.NOT_INSTALLED, AssetPackErrorCode.NO_ERROR, 0, size, 0);
            } else if (state == null) {
                fail(task, packName, AssetPackErrorCode.PACK_UNAVAILABLE, false);
                return task;
            }
            states.put(packName, state);
        }
        complete(task, states);
        return task;
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        Task<AssetPackStates> task = new Task<>();
        HashMap<String, AssetPackState> states = new HashMap<>();
        for (String packName: packNames) {
            if (!sourceDir(packName).isDirectory()) {
                fail(task, packName, AssetPackErrorCode.PACK_UNAVAILABLE, true);
                return task;
            }
            Download download = new Download(packName);
            if (context.getFilesDir().getUsableSpace() < download.total) {
                fail(task, packName, AssetPackErrorCode.INSUFFICIENT_STORAGE, true);
                return task;
            }
            // Play Core may report WAITING_FOR_WIFI for a large pack on mobile data; this stub
            // never does, and goes straight from PENDING to DOWNLOADING.
            states.put(packName, download.state(AssetPackStatus.PENDING, AssetPackErrorCode.NO_ERROR, 0));
            downloads.put(packName, states.get(packName));
            complete(task, states);
            handler.postDelayed(download, CHUNK_DELAY);
        }
        return task;
    }

    /**
     * Asks whether packs may come over mobile data; the task's result is RESULT_OK or
     * RESULT_CANCELED, after the answer.
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        final Task<Integer> task = new Task<>();
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                task.setResult(which == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            }
        };
        new AlertDialog.Builder(activity)
                .setMessage("Download the app's data over mobile data?")
                .setPositiveButton(android.R.string.ok, answer)
                .setNegativeButton(android.R.string.cancel, answer)
                .setCancelable(false)
                .show();
        return task;
    }

    private File sourceDir(String packName) {
        return new File(System.getProperty(SOURCE_PROPERTY, "stubs/assetpacks"), packName);
    }

    private File installDir(String packName) {
        return new File(context.getFilesDir(), "assetpacks/" + packName);
    }

    private static ArrayList<File> files(File dir, ArrayList<File> found) {
        File[] children = dir.listFiles();
        for (File child: (children == null) ? new File[0] : children) {
            if (child.isDirectory()) {
                files(child, found);
            } else {
                found.add(child);
            }
        }
        return found;
    }

    private static long sizeOf(ArrayList<File> files) {
        long size = 0;
        for (File file: files) {
            size += file.length();
        }
        return size;
    }

    private void complete(final Task<AssetPackStates> task, final HashMap<String, AssetPackState> states) {
        handler.post(new Runnable() {
            public void run() { task.setResult(new AssetPackStates(states)); }
        });
    }

    /**
     * The task fails with the error code; a fetch also reports the pack FAILED to the listeners.
     */
    private void fail(final Task<AssetPackStates> task, final String packName, final int errorCode, final boolean report) {
        handler.post(new Runnable() {
            public void run() {
                // Play Core fails these tasks with an AssetPackException whose getErrorCode()
                // gives the code; here the exception is a plain IOException, with the code only in
                // its message.
                task.setException(new IOException(packName + ": error " + errorCode));
                if (report) {
                    notifyListeners(new State(packName, AssetPackStatus.FAILED, errorCode, 0, 0, 0));
                }
            }
        });
    }

    private void notifyListeners(AssetPackState state) {
        for (AssetPackStateUpdateListener listener: new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }

    /**
     * Copies the pack's files into <files>/assetpacks/<pack>.download/<pack>/, a chunk a run,
     * then renames the folder to <files>/assetpacks/<pack>, the pack's location.
     */
    private class Download implements Runnable {
        private final String packName;
        private final File source;
        private final File target;
        private final ArrayList<File> files;
        private final long total;
        private long downloaded;
        private long fileDownloaded;
        private int index;

        Download(String packName) {
            this.packName = packName;
            source = sourceDir(packName);
            target = new File(installDir(packName).getPath() + ".download");
            files = files(source, new ArrayList<File>());
            total = sizeOf(files);
        }

        State state(int status, int errorCode, int percent) {
            return new State(packName, status, errorCode, downloaded, total, percent);
        }

        private void report(int status, int errorCode, int percent) {
            State state = state(status, errorCode, percent);
            if (status == AssetPackStatus.DOWNLOADING || status == AssetPackStatus.TRANSFERRING) {
                downloads.put(packName, state);
            } else {
                downloads.remove(packName);
            }
            notifyListeners(state);
        }

        public void run() {
            try {
                if (index < files.size()) {
                    copyChunk();
                    report(AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR, 0);
                    handler.postDelayed(this, CHUNK_DELAY);
                    return;
                }
                report(AssetPackStatus.TRANSFERRING, AssetPackErrorCode.NO_ERROR, 0);
                if (!target.renameTo(installDir(packName))) {
                    throw new IOException("can't move " + target);
                }
                report(AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, 100);
            } catch (IOException e) {
                report(AssetPackStatus.FAILED, AssetPackErrorCode.INTERNAL_ERROR, 0);
            }
        }

        private void copyChunk() throws IOException {
            File file = files.get(index);
            File copy = new File(target, packName + file.getPath().substring(source.getPath().length()));
            copy.getParentFile().mkdirs();
            byte[] buffer = new byte[CHUNK_SIZE];
            int count;
            try (RandomAccessFile in = new RandomAccessFile(file, "r");
                 OutputStream out = new FileOutputStream(copy, fileDownloaded > 0)) {
                in.seek(fileDownloaded);
                count = Math.max(in.read(buffer), 0);
                out.write(buffer, 0, count);
            }
            fileDownloaded += count;
            downloaded += count;
            if (count < CHUNK_SIZE) {
                index++;
                fileDownloaded = 0;
            }
        }
    }

    private static class State extends AssetPackState {
        private final String name;
        private final int status;
        private final int errorCode;
        private final long bytesDownloaded;
        private final long totalBytesToDownload;
        private final int transferProgressPercentage;

        State(String name, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload, int transferProgressPercentage) {
            this.name = name;
            this.status = status;
            this.errorCode = errorCode;
            this.bytesDownloaded = bytesDownloaded;
            this.totalBytesToDownload = totalBytesToDownload;
            this.transferProgressPercentage = transferProgressPercentage;
        }

        public String name() { return name; }
        public int status() { return status; }
        public int errorCode() { return errorCode; }
        public long bytesDownloaded() { return bytesDownloaded; }
        public long totalBytesToDownload() { return totalBytesToDownload; }
        public int transferProgressPercentage() { return transferProgressPercentage; }
    }
}
