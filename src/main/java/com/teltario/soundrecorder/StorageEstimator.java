package com.teltario.soundrecorder;

import android.os.StatFs;
import android.os.SystemClock;

import com.teltario.soundrecorder.utils.common.StorageUtils;

import java.io.File;

/**
 * Estimates how many seconds of recording still fit, using free storage and an optional file size
 * limit.
 */
final class StorageEstimator {
    private int bytesPerSecond;
    private File outputFile;
    private File storageDir = StorageUtils.getExternalDir();
    private long freeSpaceTimestamp;
    private long lastAvailableBlocks;
    private long fileSizeTimestamp;
    private long lastFileSize;
    private long sizeLimit;
    private int status = 0;

    public StorageEstimator() {
    }

    // Calculate remaining recording time assuming that all the remaining free space will be used up by the recording.
    // There are 2 values to consider:
    //      1. Remaining free space on the storage (in bytes)
    //      2. Maximum file size (in bytes)
    // The smaller of the two resulting times is returned.
    public final long getRemainingSeconds() {
        StatFs statFs = new StatFs(storageDir.getAbsolutePath());

        // number of remaining blocks available on the storage
        long availableBlocks = statFs.getAvailableBlocks();
        long blockSize = statFs.getBlockSize();

        long elapsed = SystemClock.elapsedRealtime();
        // A timestamp of -1, set by reset(), forces a fresh sample. Otherwise the timestamp moves
        // only when the block count changes, so the estimate keeps counting down between
        // block-sized steps.
        if (freeSpaceTimestamp == -1 || availableBlocks != lastAvailableBlocks) {
            freeSpaceTimestamp = elapsed;
            lastAvailableBlocks = availableBlocks;
        }

        // remaining recording time until the entire free space is used up
        long remainingTimeFreeSpace = (lastAvailableBlocks * blockSize) / bytesPerSecond - (elapsed - freeSpaceTimestamp) / 1000;
        long remainingTime = remainingTimeFreeSpace;

        // If there's no file, then there's no limit on the file size either
        if (outputFile == null) {
            // Status 2 means free space is the limiting factor.
            status = 2;
            return remainingTime;
        }

        // Obtain data on the current file size
        outputFile = new File(outputFile.getAbsolutePath());
        long fileSize = outputFile.length();

        if (fileSizeTimestamp == -1 || fileSize != lastFileSize) {
            fileSizeTimestamp = elapsed;
            lastFileSize = fileSize;
        }

        // One extra second is subtracted as a margin before the size limit.
        long remainingTimeFileSize = (sizeLimit - fileSize) / bytesPerSecond - (elapsed - fileSizeTimestamp) / 1000 - 1;
        remainingTime = Math.min(remainingTime, remainingTimeFileSize);
        // Status 1 means the file size limit runs out first or at the same time.
        status = remainingTimeFreeSpace >= remainingTimeFileSize ? 1 : 2;

        return remainingTime;
    }

    // Retrieve the current status
    public final int getStatus() {
        return status;
    }

    public final boolean hasFreeSpace() {
        StatFs statFs = new StatFs(storageDir.getAbsolutePath());
        // At least two free blocks are required.
        return statFs.getAvailableBlocks() > 1;
    }

    public final void setBitRate(int bitRate) {
        // For example, 12200 bits/s gives 1525 bytes/s, truncated toward zero.
        bytesPerSecond = bitRate / 8;
    }

    public final void setOutput(File outputFile, long sizeLimit) {
        this.outputFile = outputFile;
        this.sizeLimit = sizeLimit;
    }

    public final void reset() {
        status = 0;
        // A timestamp of -1 makes the next getRemainingSeconds() re-sample both values.
        freeSpaceTimestamp = -1;
        fileSizeTimestamp = -1;
    }
}
