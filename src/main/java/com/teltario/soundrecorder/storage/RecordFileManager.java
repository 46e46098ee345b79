/*
 * Creates the empty file a new recording is written into and keeps it as the current record file.
 * createFile picks an extension from the recorder type and a target directory, checks free space
 * and creates a uniquely named file. It also ensures the directory holds a .nomedia marker. For
 * voice calls, a FileNameBuilder passed to setCallback can supply the name. The getters,
 * deleteRecordFile and setRecordFile then work on the file held in recordFile.
 */
package com.teltario.soundrecorder.storage;

import android.content.Context;

import com.teltario.soundrecorder.AsusMediaRecorder.AsusMediaRecorderType;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.adapter.StateEnum.CreateFileStatusEnum;
import com.teltario.soundrecorder.utils.FileNameBuilder;
import com.teltario.soundrecorder.utils.RecorderNotification;
import com.teltario.soundrecorder.utils.common.AppLog;
import com.teltario.soundrecorder.utils.common.AsusCommon;

import java.io.File;
import java.io.IOException;

public final class RecordFileManager {
    private File recordFile = null;
    /**
     * Used only for voice-call files; when null the generated default name is kept.
     */
    private FileNameBuilder callback;
    private Context mContext;
    private boolean fromVoiceCall = false;

    public RecordFileManager(Context context) {
        this.mContext = context;
    }

    public final void setCallback(FileNameBuilder builder) {
        this.callback = builder;
    }

    /**
     * Returns ok once the file exists on disk. It returns rename when the chosen name is already
     * taken, and fail for low space or other errors.
     */
    public final CreateFileStatusEnum createFile(boolean isFromVoiceCall, AsusMediaRecorderType asusMediaRecordertype, String filePath) {
        // AAC with .3gpp is the default; only PCM (.wav) and AMR (.amr) change it.
        AsusMediaRecorderType recordertype = AsusMediaRecorderType.AAC;

        if (isFromVoiceCall) {
            fromVoiceCall = true;
        } else {
            fromVoiceCall = false;
        }

        String extension = ".3gpp";
        if (asusMediaRecordertype == AsusMediaRecorderType.PCM) {
            recordertype = AsusMediaRecorderType.PCM;
            extension = ".wav";
        } else if (asusMediaRecordertype == AsusMediaRecorderType.AMR) {
            recordertype = AsusMediaRecorderType.AMR;
            extension = ".amr";
        }

        File sampleDir = null;
        if (filePath != null) {
            // Check specify record path
            sampleDir = new File(filePath);
        } else {
            // Without an explicit path, the folder is AsusSoundRecorder, or callrecordings for a
            // voice call, at the configured storage location.
            sampleDir = StorageUtils.getRecordingDir("AsusSoundRecorder", AsusCommon.getStorageLocation(mContext));
            if (isFromVoiceCall) {
                sampleDir = StorageUtils.getRecordingDir("callrecordings", AsusCommon.getStorageLocation(mContext));
            }
        }

        long sampleAvailableSpace = StorageUtils.getAvailableBytes(sampleDir);
        // With under 1000 bytes free the method fails before any file or notification is created.
        if (sampleAvailableSpace < 1000L) {
            return CreateFileStatusEnum.fail;
        }
        try {
            File newFile = new File(sampleDir, StorageUtils.generateFileName(mContext, extension, sampleDir));
            String mRecordName = newFile.getName();
            String mNotificationText = mContext.getString(R.string.notification_recording);

            // A normal recording shows its notification here. A voice call shows one only when the
            // callback supplies a name.
            if (!isFromVoiceCall) {
                RecorderNotification.showRecordingNotification(mContext, mNotificationText, isFromVoiceCall);
            }


            AppLog.info("casey", "RecordItem isFromVoiceCall " + String.valueOf(isFromVoiceCall));
            // If nextFileName returns null, the generated default name stays in use for the call.
            if (isFromVoiceCall && callback != null) {
                String callName = callback.nextFileName();
                if (callName != null) {
                    RecorderNotification.showRecordingNotification(mContext, mNotificationText, isFromVoiceCall);
                    newFile = new File(sampleDir, callName);
                }
            }

            // An existing file is turned into a duplicate error, so the caller gets rename instead
            // of reusing the file.
            if (newFile.exists()) {
                throw new IOException("Duplicate filename!");
            }
            newFile.createNewFile();
            StorageUtils.ensureNoMedia(sampleDir);
            recordFile = newFile;
        } catch (IOException e) {
            e.printStackTrace();

            // A duplicate maps to rename; any other IOException falls through to the voice-call
            // retry below.
            if (e.getMessage().contains("Duplicate")) {
                return CreateFileStatusEnum.rename;
            }

            try {
                // For a voice call that failed with an open or permission error, the call is
                // retried once with callback.buildFileName. It returns ok only if that file is
                // created. Any exception from the retry ends in fail, and a duplicate ends in
                // rename.
                if (isFromVoiceCall
                        && (e.getMessage().contains("open failed") || e.getMessage().contains(
                        "Permission denied"))) {
                    String callName = callback.buildFileName();
                    if (callName != null) {
                        File newFile = new File(sampleDir, callName);
                        if (newFile.exists()) {
                            throw new IOException("Duplicate filename!");
                        }
                        newFile.createNewFile();
                        StorageUtils.ensureNoMedia(sampleDir);
                        recordFile = newFile;
                        return CreateFileStatusEnum.ok;
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                if (e2.getMessage().contains("Duplicate")) {
                    return CreateFileStatusEnum.rename;
                }
                return CreateFileStatusEnum.fail;
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            return CreateFileStatusEnum.fail;
        }

        return CreateFileStatusEnum.ok;
    }

    /**
     * Returns true if the newly created file is from a voice call, such as call
     * recording
     */
    public final boolean isFromVoiceCall() {
        return fromVoiceCall;
    }

    public final File getRecordFile() {
        return recordFile;
    }

    /**
     * Needs a record file to be set; with recordFile null this throws NullPointerException.
     */
    public final String getRecordPath() {
        return recordFile.getAbsolutePath();
    }

    /**
     * Measures free space on the volume holding the current record file, using the same one-block
     * margin as StorageUtils.getAvailableBytes.
     */
    public final long getAvailableSpace() {
        return StorageUtils.getAvailableBytes(recordFile);
    }

    public final void deleteRecordFile() {
        if (recordFile != null) {
            recordFile.delete();
        }
        // The reference is cleared even if delete fails, so the manager forgets the file either
        // way.
        recordFile = null;
    }

    public final void setRecordFile(String path) {
        // A null path or the path already held is ignored. Otherwise the manager switches only to
        // a file that exists, so a missing path keeps the previous file.
        if (path == null || 
                (recordFile != null && recordFile.getAbsolutePath().compareTo(path) == 0)) {
            return;
        } else {
            File recordFile2 = new File(path);
            if (recordFile2.exists()) {
                recordFile = recordFile2;
            }
        }
    }
}
