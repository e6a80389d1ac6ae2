package com.talnerix.lagu.didikempot.lengkap;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() { }

    /**
     * Whether external storage is mounted, readable and writable.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }
}
