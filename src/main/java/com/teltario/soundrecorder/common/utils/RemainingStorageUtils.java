/*
 * Measures free space on the recording base folder and keeps a fixed reserve back, so callers see
 * only the space above the reserve. isDiskSpaceAvailable uses getDiskAvailableBytes, which does
 * the work.
 */
package com.teltario.soundrecorder.common.utils;

import android.content.Context;
import android.os.StatFs;

import com.teltario.soundrecorder.common.recorder.FolderPathHelper;
import com.teltario.soundrecorder.common.recorder.OsVersion;
import com.teltario.soundrecorder.common.recorder.StorageType;

import java.io.File;

public class RemainingStorageUtils {
    private static final String TAG = "RemainingStorageUtils";
    /**
     * 104,857,600 bytes, held back from the free space that callers see.
     */
    public static final long STORAGE_THRESHOLD = 100 * 1024 * 1024; // 100 Mega Bytes.
    public static final int TIME_LIMIT = 6;

    private RemainingStorageUtils() {}

    /**
     * Returns the available bytes minus the 100 MiB reserve, so the value is negative when less
     * than the reserve is free. For example, 150 MiB free returns 52,428,800. Null input, a
     * missing base path and any exception all return 0.
     */
    public static long getDiskAvailableBytes(Context context, StorageType storageType) {
        if (context == null || storageType == null) {
            return 0;
        }
        long available = 0;

        try {
            File file = FolderPathHelper.getBasePath(context, storageType, OsVersion.S);
            if (file == null) {
                return 0;
            }
            // The folder is created first because StatFs needs an existing path.
            if (!file.exists()) {
                file.mkdirs();
            }
            StatFs stat = new StatFs(file.getPath());
            available = stat.getAvailableBytes();

            if (available < STORAGE_THRESHOLD) {
                AsusLog.w(TAG, "getDiskAvailableBytes(): Memory left: " + available + " bytes.");
            }
        } catch (Exception e) {
            AsusLog.e(TAG, "getDiskAvailableSize(): error.", e);
            return 0;
        }
        return available - STORAGE_THRESHOLD;
    }

    public static boolean isDiskSpaceAvailable(Context context, StorageType storageType) {
        long available = getDiskAvailableBytes(context, storageType);
        // True only when more than the reserve is free. A result of 0 from an error or null input
        // counts as no space.
        return available > 0;
    }
}
