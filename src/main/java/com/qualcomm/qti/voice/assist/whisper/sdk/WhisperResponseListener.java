/*
 * Declares the callbacks a Whisper instance uses to report results and events; the shown Whisper
 * code calls onError with INVALID_PARAMETERS_ERROR or NOT_INITIALIZED_ERROR. These codes are
 * separate from Whisper's init return values, where invalid parameters is -1 rather than -3.
 */
package com.qualcomm.qti.voice.assist.whisper.sdk;

import android.os.Bundle;

public interface WhisperResponseListener {

    int NO_ERROR = 0;
    int UNKNOWN_ERROR = -1;
    int INVALID_PARAMETERS_ERROR = -3;
    int NOT_INITIALIZED_ERROR = -2;

    int NO_SPEECH_TIMEOUT = -4 ;

    int VALID_TRANSCRIPTION = 0;
    int INVALID_SPEECH_TOKEN = 1;
    int INVALID_LANGUAGE_TOKEN = 2;
    int PROGRESS_INDICATOR = 3;
    int VALID_TRANSCRIPTION_TRIM = 4;

    String TAG = "TAG";
    String SPEECH_TIMESTAMP = "SPEECH_TIMESTAMP";

    void onTranscription(String transcribedText, String languageCode, boolean endOfSpeech, int transcriptionStatus, Bundle data);
    void onError(int code, Exception cause);
    void onSpeechStart();
    void onSpeechEnd();
    void onRecordingStopped();

}
