/*
 * Enumerates the failure kinds reported through `RecordingCallback.onError`; the
 * `MediaRecorder`-based recorder sends only INTERNAL_ERROR.
 */
package com.teltario.soundrecorder.record;

public enum ErrorCode {
    NO_ERROR,
    SDCARD_ACCESS_ERROR,
    INTERNAL_ERROR,
    IN_CALL_RECORD_ERROR,
    STORAGE_FULL_ERROR,
    INTERNAL_ACCESS_ERROR,
    STOP_RECORD_ERROR,
    MEDIA_PROJECTION_LOST_ERROR,
    INTERNAL_ERROR_FILE_CORRUPTED,
    START_RECORDING_FAIL,
    START_RECORDING_FAIL_PERMISSION,
    STOP_RECORDING_FAIL,
}
