// Stand-in for the app store's pack location: where an installed pack's files are.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    static final int STORAGE_FILES = 0;

    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public int packStorageMethod() {
        return STORAGE_FILES;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
