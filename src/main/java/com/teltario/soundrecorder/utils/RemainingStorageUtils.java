package com.teltario.soundrecorder.utils;

import android.content.Context;
import android.os.StatFs;

import com.teltario.soundrecorder.file.FolderPathHelper;
import com.teltario.soundrecorder.file.OsVersion;
import com.teltario.soundrecorder.file.StorageType;
import com.teltario.soundrecorder.utils.common.AsusLog;

import java.io.File;

public class RemainingStorageUtils {

    /**
     *  100 MB
     */
    public static final long RESERVED_FOR_SYSTEM_BYTES = 100 * 1024 * 1024;

    /**
     * Gets the available bytes on the base path of the given storage,
     * minus the bytes reserved for the system.
     *
     * Caution: this function is quite time-consuming.
     *
     * @return long Available bytes minus the reserved bytes, or 0 on error.
     */
    public static long getDiskAvailableBytes(Context context, StorageType type) {
        final String TAG = "RemainingStorageUtils";

        if (context == null || type == null) {
            return 0;
        }

        long mAvail = 0;
        try {
            File folder = FolderPathHelper.getBasePath(
                    context, type, OsVersion.S);
            if (folder == null) {
                return 0;
            }

            // StatFs needs an existing path. The result of mkdirs is not checked; a failure ends
            // in the catch below and returns 0.
            if (!folder.exists()) {
                folder.mkdirs();
            }

            StatFs stat = new StatFs(folder.getPath());

            mAvail = stat.getAvailableBytes();

            // This threshold equals RESERVED_FOR_SYSTEM_BYTES (104,857,600 bytes) and only
            // triggers a log.
            if (mAvail < 100 * 1024 * 1024) {
                // log memory left value
                AsusLog.w(TAG, "getDiskAvailableBytes(): Memory left: " + mAvail + " bytes.");
            }

        } catch (Exception e) {
            AsusLog.e(TAG, "getDiskAvailableSize(): error.", e);
            return 0;
        }

        // The result can be negative. For example, 50 MB available gives 52,428,800 - 104,857,600
        // = -52,428,800.
        return (mAvail - RESERVED_FOR_SYSTEM_BYTES);
    }

    /**
     * Check whether the disk has enough space remaining.
     * @param context the context.
     * @param type the storage to check.
     * @return true if more than the reserved bytes are available.
     */
    public static boolean isDiskSpaceAvailable(Context context, StorageType type) {
        // Both a failed query and space at or below the reservation count as no space.
        return getDiskAvailableBytes(context, type) > 0;
    }

}
