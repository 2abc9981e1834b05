// Stand-in for the app store's asset location: the file that holds an asset, and its byte range.
package com.google.android.play.core.assetpacks;

public class AssetLocation {
    private final String path;
    private final long offset;
    private final long size;

    AssetLocation(String path, long offset, long size) {
        this.path = path;
        this.offset = offset;
        this.size = size;
    }

    public String path() {
        return path;
    }

    public long offset() {
        return offset;
    }

    public long size() {
        return size;
    }
}
