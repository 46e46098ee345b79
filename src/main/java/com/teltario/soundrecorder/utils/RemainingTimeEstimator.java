/*
 * Estimates the seconds of recording left as the smaller of two counts: free space in the app
 * folder divided by amplitudeDivisor, and the room left under maxFileSize divided by the same
 * value. Each count is reduced by the seconds since its byte figure last changed. getStatus
 * reports which count was smaller: 1 for the file limit, 2 for storage, and 0 before any estimate
 * or when the folder is missing. reset sets both change times to -1, so the next call restarts
 * both clocks.
 */
package com.teltario.soundrecorder.utils;

import android.os.StatFs;
import android.os.SystemClock;

import com.teltario.soundrecorder.utils.common.StorageUtils;

import java.io.File;

public final class RemainingTimeEstimator
{
	public static int amplitudeDivisor;
	private long lastAvailBlocks;
	private long lastAvailChangedTime;
	private long lastFileChangedTime;
	private long lastFileLength;
	private File recordingFile;
	private File storageDir = new File(StorageUtils.getAppFolderPath());
	private int status = 0;
	private long maxFileSize;

	static
	{
		amplitudeDivisor = 0;
	}

	public void setRecordingFile(String path, long maxFileSize)
	{
		recordingFile = new File(path);
		this.maxFileSize = maxFileSize;
	}

	/**
	 * Example: blockSize 4096 and 3000 free blocks give 12,288,000 / 12000 = 1024 seconds, or 1019
	 * five seconds after the last change. A 1,200,000 limit with 600,000 bytes written gives 50,
	 * minus 2 elapsed seconds, minus 1, which is 47. The method returns 47 with status 1.
	 */
	public long getRemainingSeconds()
	{
		long availBlocks = 0L;
		long blockSize = 0L;
		try
		{
			StatFs stat = new StatFs(storageDir.getAbsolutePath());
			availBlocks = stat.getAvailableBlocks();
			blockSize = stat.getBlockSize();
		}
		catch (IllegalArgumentException ex)
		{
			// If the folder exists, the method continues with zero blocks, so the storage count
			// drops to zero or below.
			if (!this.storageDir.exists())
			{
				status = 0;
				return blockSize;
			}
		}
		long nowTime = SystemClock.elapsedRealtime();
		if ((lastAvailChangedTime == -1L) || availBlocks != lastAvailBlocks)
		{
			lastAvailChangedTime = nowTime;
			lastAvailBlocks = availBlocks;
		}
		// The divisor is static and shared by every instance, and it defaults to 12000 when unset.
		if (amplitudeDivisor == 0)
			amplitudeDivisor = 12000;
		long remainingTimeByStorage = blockSize * lastAvailBlocks / amplitudeDivisor
				- (nowTime - lastAvailChangedTime) / 1000L;
		// With no recording file, only the storage count applies.
		if (recordingFile == null)
		{
			status = 2;
			return remainingTimeByStorage;
		}
		this.recordingFile = new File(this.recordingFile.getAbsolutePath());
		long fileSize = recordingFile.length();
		if ((lastFileChangedTime == -1L) || fileSize != lastFileLength)
		{
			lastFileChangedTime = nowTime;
			lastFileLength = fileSize;
		}
		// maxFileSize comes from setRecordingFile. The limit count subtracts one extra second
		// beyond the elapsed time.
		long remainingTimeByLimit = (maxFileSize - fileSize)
				/ amplitudeDivisor
				- (nowTime - lastFileChangedTime)
				/ 1000L - 1L;
		// A tie reports status 1.
		if (remainingTimeByStorage < remainingTimeByLimit)
			status = 2;
		else
			status = 1;
		return Math.min(remainingTimeByStorage, remainingTimeByLimit);
	}

	public int getStatus()
	{
		return status;
	}

	public void reset()
	{
		status = 0;
		lastAvailChangedTime = -1L;
		lastFileChangedTime = -1L;
	}
}
