/*
 * Tracks the single file a recording writes to. CreateFile picks the extension from the recorder
 * type, resolves the target folder, refuses when under 1000 bytes are free, then names and creates
 * the file with a .nomedia marker beside it. For calls, a name from the call info replaces the
 * numbered default name. Outcomes map to ok, rename or fail, and deletefile and updateFilePath
 * later drop or repoint the tracked file.
 */
package com.teltario.soundrecorder.fileutils;

import android.content.Context;
import android.os.StatFs;

import com.teltario.soundrecorder.AsusMediaRecorder;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.adapter.StateEnum;
import com.teltario.soundrecorder.utils.AsusNotification;
import com.teltario.soundrecorder.utils.Callinfo;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.FilePathHelper;

import java.io.File;
import java.io.IOException;

public class RecordItem {
	static final String TAG = "RecordItem ";
	/**
	 * Null until CreateFile succeeds or the path constructor sets it; getFilePath and
	 * getAvailableSpace dereference it.
	 */
	private File mSampleFile = null;
	private Callinfo mCallInfo;
	private boolean mCallRecordingFile = false;
	public static final String RecorderFolder = "AsusSoundRecorder";
	public static final String CallFolder = "callrecordings";
	public Context mContext;
	
	public RecordItem(Context context) {
		mContext = context;
	}

	/**
	 * Leaves mContext null, so CreateFile, which reads the context, cannot be used on an item
	 * built this way.
	 */
	public RecordItem(String fileName) {
		mSampleFile = new File(fileName);
	}

	public void setCallInfo(Callinfo callinfo) {
		mCallInfo = callinfo;
	}

	public boolean isFileForCall() {
		return mCallRecordingFile;
	}

	public File getSampleFile() {
		return mSampleFile;
	}

	public String getFilePath() {

		return mSampleFile.getAbsolutePath();
	}

	public long getAvailableSpace() {
		return FileHelper.getAvailStorage(mSampleFile);
	}

	/**
	 * Returns ok once the file is created, rename when the chosen name already exists, and fail
	 * for low space or any other error.
	 */
	public StateEnum.CreateFileStatusEnum CreateFile(boolean isFromVoiceCall, AsusMediaRecorder.AsusMediaRecorderType audioType, String storageSpecificPath) {
		mCallRecordingFile = isFromVoiceCall ? true : false;
		// AAC maps to .3gpp, PCM to .wav, AMR to .amr, and any other type to .3gpp.
		String extension = AsusMediaRecorder.AsusMediaRecorderType.AAC == audioType ? 
				".3gpp" : 
							AsusMediaRecorder.AsusMediaRecorderType.PCM == audioType ? 
									".wav" : 
										AsusMediaRecorder.AsusMediaRecorderType.AMR == audioType ? ".amr" : 
												".3gpp";
		File mSampleDir;
		// An explicit path is used as given, without creating it.
		if (storageSpecificPath != null) {
		    mSampleDir = new File(storageSpecificPath);
		} else {
		    // The recorder folder is resolved, and possibly created, even for calls before the
		    // call folder replaces it.
		    mSampleDir = FileHelper.initDir(RecorderFolder, AsusCommon.getLocationType(mContext));
            if (isFromVoiceCall) {
                mSampleDir = FileHelper.initDir(CallFolder, AsusCommon.getLocationType(mContext));
            }
		}
		
        long availableSpace = 0;
        try {
            StatFs stat = new StatFs(mSampleDir.getAbsolutePath());
            // Same sum as getAvailStorage, holding back one block.
            availableSpace = (stat.getAvailableBlocks() - 1) * (long) stat.getBlockSize();
        } catch (IllegalArgumentException e) {
            // fall back to the default save directory when the path can't be queried
            File mSampleDirPath = new File(FilePathHelper.getSaveDiretoryPath());
            StatFs stat = new StatFs(mSampleDirPath.getAbsolutePath());
            availableSpace = (stat.getAvailableBlocks() - 1) * (long) stat.getBlockSize();
        }
        if (availableSpace < 1000L) {
			return StateEnum.CreateFileStatusEnum.fail;
		}

		try {
			File sampleFile = new File(mSampleDir,
					FileHelper.getNormalRecordFilename(mContext, extension, mSampleDir));
			String constactName = sampleFile.getName();
			String recorderString = mContext.getString(R.string.recording);
			if (!isFromVoiceCall) {
				AsusNotification.showNotification(mContext, 1, constactName, recorderString, isFromVoiceCall);
			}
			
			AsusLog.i("smile", TAG + "isFromVoiceCall " + isFromVoiceCall);
			// The call name replaces the numbered name only when both the call info and its name
			// are non-null; the call notification is shown only then.
			if (isFromVoiceCall) {
				if (null != mCallInfo) {
					String fileName = mCallInfo.getSaveFileName(mContext);
					if (null != fileName) {
						constactName = fileName;
						AsusNotification.showNotification(mContext, 1, constactName, recorderString, isFromVoiceCall);
						sampleFile = new File(mSampleDir, constactName);
					}
				}
			}
			// An existing file is reported as "Duplicate" so the catch returns rename instead of
			// reusing it.
			if (sampleFile.exists()) {
				throw new IOException("Duplicate filename!");
			}
			sampleFile.createNewFile();
			FileHelper.createNomediaFile(mSampleDir);
			// Assigned only after creation succeeds, so a failed attempt keeps the previously
			// tracked file.
			mSampleFile = sampleFile;
		} catch (IOException e) {
			e.printStackTrace();
			// Outcomes are told apart by message text; "Duplicate" comes only from the checks
			// thrown in this method.
			if (e.getMessage().contains("Duplicate")) {
				return StateEnum.CreateFileStatusEnum.rename;
			}
			try {
				// For a call whose creation failed with an open or permission error, one retry
				// uses the name from getSaveFileNameContractNumber.
				if (isFromVoiceCall && (e.getMessage().contains("open failed") || e.getMessage().contains("Permission denied"))) {
					String fileName = mCallInfo.getSaveFileNameContractNumber();
					if (null != fileName) {
						File sampleFile = new File(mSampleDir, fileName);
						if (sampleFile.exists()) {
							throw new IOException("Duplicate filename!");
						}
						sampleFile.createNewFile();
						FileHelper.createNomediaFile(mSampleDir);
						mSampleFile = sampleFile;
					} else {
						return StateEnum.CreateFileStatusEnum.fail;
					}
				} else {
					return StateEnum.CreateFileStatusEnum.fail;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				return e2.getMessage().contains("Duplicate") ? StateEnum.CreateFileStatusEnum.rename : StateEnum.CreateFileStatusEnum.fail;
			} catch (Exception e3) {
				e3.printStackTrace();
				return StateEnum.CreateFileStatusEnum.fail;
			}

		}

		return StateEnum.CreateFileStatusEnum.ok;
	}

	/**
	 * Removes the file from disk and clears the reference, so getFilePath needs a new file
	 * afterwards.
	 */
	public void deletefile() {
		if (mSampleFile != null)
			mSampleFile.delete();
		mSampleFile = null;

	}

	/**
	 * Repoints only to an existing file whose path differs from the current one; a null or missing
	 * path leaves the item unchanged.
	 */
	public void updateFilePath(String path) {
		if (path != null) {
			if ((mSampleFile == null)
					|| (mSampleFile.getAbsolutePath().compareTo(path) != 0)) {

				File file = new File(path);
				if (file.exists()) {
					mSampleFile = file;
				}
			}
		}
	}

}
