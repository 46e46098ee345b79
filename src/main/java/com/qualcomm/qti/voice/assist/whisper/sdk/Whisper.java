/*
 * Configures and drives a speech transcription engine. It holds voice-activity, language, timeout
 * and output settings, builds a TranscriptionManager from model files in init, and forwards start,
 * stop and deInit to that manager. Settings come from the Builder (or newInstance, which applies
 * every default) and can be changed later through setters; the VAD setters also ask an existing
 * manager to reinitialize its VAD. The manager is constructed with this instance, so it has access
 * to these settings and the language filter. Call init before any start: init returns NO_ERROR,
 * INVALID_PARAMS or UNKNOWN, and failures in init and start are also reported through the listener
 * when one is set.
 */
package com.qualcomm.qti.voice.assist.whisper.sdk;

import android.os.Bundle;
import android.util.Log;

import com.qualcomm.whisper.WhisperNative;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class Whisper {

    private static final String TAG = Whisper.class.getSimpleName();

    // init(String) compares these names against the entries of the model directory; only the
    // encoder and decoder pairings listed in that method are ever selected.
    static final String ENCODER_QUANT_FILE = "encoder_model_quantized_cached.dlc";
    static final String DECODER_QUANT_FILE = "decoder_model_quantized_cached.dlc";
   
    static final String ENCODER_FP_FILE = "encoder_model_cached.dlc";
    static final String DECODER_FP_FILE = "decoder_model_cached.dlc";
    static final String ENCODER_GGML_FILE = "encoder_model.ggml";
    static final String DECODER_GGML_FILE = "decoder_model.ggml";
    static final String ENCODER_QNN_FILE = "encoder_model_htp.bin";
    static final String DECODER_QNN_FILE = "decoder_model_htp.bin";

    // init(String) always joins these names onto the given directory and passes them on, without
    // checking that either file is present.
    static final String VOCAB_FILE = "vocab.bin";
    static final String DNN_MODEL_FILE = "speech_float.eai";

    private static final String VERSION = "1.18";

    // Return codes of init. They are a separate scale from the listener's error codes: invalid
    // parameters is -1 here but INVALID_PARAMETERS_ERROR (-3) in WhisperResponseListener.
    public static final int NO_ERROR = 0;
    public static final int UNKNOWN = -2;
    public static final int INVALID_PARAMS = -1;


    public static final int DEFAULT_DNNVAD_LEN_FUTURE = 0;
    // Hangover is counted in 10 ms units, so the default of 100 gives
    // DEFAULT_END_OF_SPEECH_TIMEOUT_MS = 100 * 10 = 1000 ms.
    public static final int DEFAULT_DNNVAD_LEN_HANGOVER = 100;
    public static final int DEFAULT_DNNVAD_CMD_END_DETECTION_THRESHOLD = 30;
    public static final int DEFAULT_DNNVAD_THRESHOLD = 943718;
    // A null code means no language filter, so the constructor turns auto-detection on.
    public static final String DEFAULT_LANGUAGE_CODE = null;
    public static final boolean DEFAULT_TRANSLATE_ENABLED = false;
    public static final boolean DEFAULT_SHOW_PROGRESS_INDICATORS = false;

    public static final boolean DEFAULT_CONTINUOUS_TRANSCRIPTION_ENABLED = false;

    public static final int DEFAULT_NO_START_SPEECH_TIMEOUT = 5000;
    public static final int DEFAULT_END_OF_SPEECH_TIMEOUT_MS = DEFAULT_DNNVAD_LEN_HANGOVER * 10;
    public static final boolean DEFAULT_PARTIAL_TRANSCRIPTIONS_ENABLED = false;
    public static final long DEFAULT_MAX_BUFFER_MS = 30000;
    public static final int DEFAULT_PARTIAL_BUFFER_MS = 3000;

    public static final boolean DEFAULT_SUPPRESS_NON_SPEECH = true;
    public static final int DEFAULT_MIN_BUFFER_MS = 3000;

    public static final int DEFAULT_NO_SPEECH_DETECTED_TIMEOUT = 500;


    // The default equals LOG_LEVEL_FATAL, the lowest value in the 0 to 4 range of levels below.
    public static final int DEFAULT_AI_LOG_LEVEL = 0;


    // Logging levels
    public static final int LOG_LEVEL_FATAL   = 0;
    public static final int LOG_LEVEL_ERROR   = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO    = 3;
    public static final int LOG_LEVEL_VERBOSE = 4;

    // Created by init and set to null when its constructor rejects the parameters; start, stop and
    // deInit check it before use.
    private TranscriptionManager mTranscriptionManager;



    private int mVadLenFuture = DEFAULT_DNNVAD_LEN_FUTURE;
    private int mVadLenHangover = DEFAULT_DNNVAD_LEN_HANGOVER;
    private int mVadCmdEndDetectionThreshold = DEFAULT_DNNVAD_CMD_END_DETECTION_THRESHOLD;
    private int mVadThreshold = DEFAULT_DNNVAD_THRESHOLD;
    private boolean mTranslateEnabled = false;
    // Every language-code mutator in this class keeps this true exactly when mLanguageCodeFilter
    // is empty.
    private boolean mAutoDetect = false;

    private boolean mEnableContinuousTranscription = DEFAULT_CONTINUOUS_TRANSCRIPTION_ENABLED;
    private boolean mSuppressNonSpeech = DEFAULT_SUPPRESS_NON_SPEECH;
    private boolean mShowProgressIndicators = DEFAULT_SHOW_PROGRESS_INDICATORS;

    private int mMinBufferMs = DEFAULT_MIN_BUFFER_MS;
    private int mNoStartSpeechTimeout = DEFAULT_NO_START_SPEECH_TIMEOUT;
    private boolean mPartialTranscriptionsEnabled = DEFAULT_PARTIAL_TRANSCRIPTIONS_ENABLED;

    private WhisperResponseListener mListener = null;
    private int mAiLogLevel = DEFAULT_AI_LOG_LEVEL;

    private boolean mDebugEnabled = false;
    private File debugDir;


    // Converts milliseconds to hangover units by integer division, so anything below 10 ms is
    // lost: 1005 ms stores 100, and the getter then returns 1000. Going through setVadLenHangover
    // also reinitializes the VAD of an existing manager.
    public void setEndOfSpeechTimeoutMs(int endOfSpeechTimeoutMs) {
        setVadLenHangover(endOfSpeechTimeoutMs / 10);
    }

    public int getEndOfSpeechTimeoutMs() {
        return getVadLenHangover() *10;
    }

    public int getAILogLevel() {
        return mAiLogLevel;
    }

    public void setAILogLevel(int level) {
        this.mAiLogLevel = level;
    }

    public void setDebugDir(File debugDir) {
        this.debugDir = debugDir;
    }

    public File getDebugDir() {
        return debugDir;
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    // The directory is created only when enabling and when setDebugDir has already been called. A
    // failing or throwing mkdirs is ignored, and the flag is still set.
    public void enableDebug(boolean enable) {
        Log.d(TAG, "Debug enabled ? " + enable);
        if (enable && debugDir != null) {
            try {
                debugDir.mkdirs();
            } catch (Exception ex) {
                // Ignore
            }
        }
        this.mDebugEnabled = enable;
    }

    // Sets every Builder field to the value it already defaults to, so the result matches new
    // Builder().build(), with no listener and the default AI log level.
    public static Whisper newInstance() {
        return  new Builder()
                .setVadLenFuture(DEFAULT_DNNVAD_LEN_FUTURE)
                .setVadLenHangover(DEFAULT_DNNVAD_LEN_HANGOVER)
                .setVadThreshold(DEFAULT_DNNVAD_THRESHOLD)
                .setVadCmdEndDetectionThreshold(DEFAULT_DNNVAD_CMD_END_DETECTION_THRESHOLD)
                .setTranslationEnabled(DEFAULT_TRANSLATE_ENABLED)
                .setLanguageCode(DEFAULT_LANGUAGE_CODE)
                .suppressNonSpeech(DEFAULT_SUPPRESS_NON_SPEECH)
                .showProgressIndicators(DEFAULT_SHOW_PROGRESS_INDICATORS)
                .enableContinuousTranscription(DEFAULT_CONTINUOUS_TRANSCRIPTION_ENABLED)
                .enablePartialTranscriptions(DEFAULT_PARTIAL_TRANSCRIPTIONS_ENABLED)
                .setNoStartSpeechTimeout(DEFAULT_NO_START_SPEECH_TIMEOUT)
                .build();
    }

    // Field initializers run before this body, including the one for mLanguageCodeFilter declared
    // further down, so addLanguageCode can add to the list here. A null builder languageCode adds
    // nothing and leaves auto-detection on.
    private Whisper(Builder builder) {
        this.mVadLenFuture = builder.vadLenFuture;
        this.mVadLenHangover = builder.vadLenHangover;
        this.mVadThreshold = builder.vadThreshold;
        this.mVadCmdEndDetectionThreshold = builder.vadCmdEndDetectionThreshold;
        this.mTranslateEnabled = builder.translateEnabled;
        addLanguageCode(builder.languageCode);
        this.mSuppressNonSpeech = builder.suppressNonSpeech;
        this.mShowProgressIndicators = builder.showProgressIndicators;
        this.mListener = builder.listener;
        // Gives the same value that addLanguageCode has just set, because a non-null code always
        // leaves the filter non-empty.
        this.mAutoDetect = (builder.languageCode == null);

        this.mEnableContinuousTranscription = builder.enableContinuousTranscription;
        this.mPartialTranscriptionsEnabled = builder.partialTranscriptionsEnabled;
        this.mNoStartSpeechTimeout = builder.noStartSpeechTimeout;
        this.mAiLogLevel = builder.aiLogLevel;
    }

    public String getVersion() {
        return VERSION;
    }

    // Each VAD setter stores the value. Once init has created a manager, it also asks the manager
    // to reinitialize its VAD, so the change takes effect without another init; before init the
    // value is only stored.
    public void setVadLenFuture(int mVadLenFuture) {
        this.mVadLenFuture = mVadLenFuture;
        if (mTranscriptionManager != null) {
            mTranscriptionManager.reinitDnnVad();
        }

    }

    public void setVadLenHangover(int mVadLenHangover) {
        this.mVadLenHangover = mVadLenHangover;
        if (mTranscriptionManager != null) {
            mTranscriptionManager.reinitDnnVad();
        }

    }

    // Unlike the VAD setters, this and the other plain setters only store the value and do not
    // notify the manager.
    public void setNoStartSpeechTimeout(int mNoStartSpeechTimeout) {
        this.mNoStartSpeechTimeout = mNoStartSpeechTimeout;
    }

    public int getNoStartSpeechTimeout() {
        return mNoStartSpeechTimeout;
    }

    public void setVadThreshold(int mVadThreshold) {
        this.mVadThreshold = mVadThreshold;
        if (mTranscriptionManager != null) {
            mTranscriptionManager.reinitDnnVad();
        }

    }

    public void setVadCmdEndDetectionThreshold(int mVadCmdEndDetectionThreshold) {
        this.mVadCmdEndDetectionThreshold = mVadCmdEndDetectionThreshold;
        if (mTranscriptionManager != null) {
            mTranscriptionManager.reinitDnnVad();
        }

    }

    public void setTranslationEnabled(boolean translationEnabled) {
        this.mTranslateEnabled = translationEnabled;
    }

    public void suppressNonSpeech(boolean suppress) {
        this.mSuppressNonSpeech = suppress;
    }

    public void showProgressIndicators(boolean show) {
        this.mShowProgressIndicators = show;
    }

    public void setListener(WhisperResponseListener listener) {
        this.mListener = listener;
    }

    public void enableContinuousTranscription(boolean enable) {
        this.mEnableContinuousTranscription = enable;
    }


    public int getVadLenFuture() {
        return mVadLenFuture;
    }

    public int getVadLenHangover() {
        return mVadLenHangover;
    }

    public int getVadThreshold() {
        return mVadThreshold;
    }

    public int getVadCmdEndDetectionThreshold() {
        return mVadCmdEndDetectionThreshold;
    }

    public boolean getTranslationEnabled() {
        return mTranslateEnabled;
    }

    public boolean continuousTranscriptionEnabled() {
        return mEnableContinuousTranscription;
    }

    public boolean getSuppressNonSpeech() {
        return mSuppressNonSpeech;
    }

    public boolean getShowProgressIndicators() {
        return mShowProgressIndicators;
    }


    // Writes straight into the manager's field, so call it only after init has created a manager;
    // mTranscriptionManager is null before that.
    public void enableTrim(boolean enable) {
        mTranscriptionManager.trimEnabled = enable;
    }


    // Returns the native static arrays directly rather than copies.
    public String[] getSupportedLanguageCodes() {
        return WhisperNative.languageCodes;
    }

    public String[] getSupportedLanguages() {
        return WhisperNative.languages;
    }

    public WhisperResponseListener getListener() {
        return mListener;
    }

    public void enablePartialTranscriptions(boolean enable) {
        this.mPartialTranscriptionsEnabled = enable;
    }

    public boolean partialTranscriptionsEnabled() {
        return this.mPartialTranscriptionsEnabled;
    }

    public void setMinBufferMs(int minBufferMs) {
        this.mMinBufferMs = minBufferMs;
    }

    // Alias of setMinBufferMs: the partial buffer size and the minimum buffer size share one
    // field.
    public void setPartialBufferMs(int partialBufferMs) {
        setMinBufferMs(partialBufferMs);
    }

    public int getPartialBufferMs() {
        return getMinBufferMs();
    }
    public int getMinBufferMs() {
        return this.mMinBufferMs;
    }

    // Builds the manager from explicit paths. An InvalidParameterException from its constructor
    // clears the manager, is reported to any listener as INVALID_PARAMETERS_ERROR and returns
    // INVALID_PARAMS; other exceptions propagate. A manager that is built but reports
    // initialized() false gives UNKNOWN.
    public int init(String modelFilesPath, String dnnModelFilePath, String... modelFilePaths) {

        try {
            mTranscriptionManager = new TranscriptionManager(this, modelFilesPath, dnnModelFilePath, modelFilePaths);
        } catch (InvalidParameterException ex) {
            mTranscriptionManager = null;
            if(mListener != null) {
                mListener.onError(WhisperResponseListener.INVALID_PARAMETERS_ERROR, ex);
            }
            return INVALID_PARAMS;
        }

        return (mTranscriptionManager.initialized()) ? NO_ERROR :  UNKNOWN;
    }

    // Picks model files from a single directory, then delegates to the path-based init, passing
    // the DNN model path followed by the vocabulary, encoder and decoder paths in that order.
    public int init(String filePath) {
        File dir = new File(filePath);
        if(!dir.exists()) {
            Log.e(TAG, filePath + " not found!");
            return INVALID_PARAMS;
        }
        String[] files = dir.list();
        // Only the number of entries is checked here, so a directory with two unrelated files
        // passes and then fails at pair selection with INVALID_PARAMS.
        if(files == null || files.length < 2) {
            Log.e(TAG, filePath + " files not found!");
            return INVALID_PARAMS;
        } else {
            Log.d(TAG, "Files: " + Arrays.toString(files));
            List<String> fileList = Arrays.asList(files);
            String encoderFile;
            String decoderFile;
            // Pairs are tried in a fixed priority: QNN encoder and decoder, then quantized encoder
            // with float decoder, then float encoder and decoder, then quantized encoder with GGML
            // decoder. For example, a directory holding encoder_model_quantized_cached.dlc,
            // decoder_model_cached.dlc and decoder_model.ggml matches the second branch, and the
            // GGML decoder is ignored.
            if(fileList.contains(ENCODER_QNN_FILE) && fileList.contains(DECODER_QNN_FILE)) {
                Log.d(TAG, "Using qnn files");
                encoderFile = ENCODER_QNN_FILE;
                decoderFile = DECODER_QNN_FILE;
            } else if(fileList.contains(ENCODER_QUANT_FILE) &&
                    fileList.contains(DECODER_FP_FILE)) {
                Log.d(TAG, "Using enc q and dec fp files");
                encoderFile = ENCODER_QUANT_FILE;
                decoderFile = DECODER_FP_FILE;
            } else if(fileList.contains(ENCODER_FP_FILE) &&
                    fileList.contains(DECODER_FP_FILE)) {
                Log.d(TAG, "Using enc fp and dec fp files");
                encoderFile = ENCODER_FP_FILE;
                decoderFile = DECODER_FP_FILE;
            } else if(fileList.contains(ENCODER_QUANT_FILE) &&
                    fileList.contains(DECODER_GGML_FILE)) {
                Log.d(TAG, "Using hybrid files");
                encoderFile = ENCODER_QUANT_FILE;
                decoderFile = DECODER_GGML_FILE;
            } else {
                Log.e(TAG, filePath + " files not found!");
                return INVALID_PARAMS;
            }
            // Paths are built by joining with '/', so filePath should not already end with a
            // separator, or the joined paths contain '//'.
            return init(filePath, filePath + "/" + DNN_MODEL_FILE,
                    filePath + "/" + VOCAB_FILE,
                    filePath + "/" + encoderFile,
                    filePath + "/" + decoderFile
            );
        }
    }

    // Each start overload first requires an initialized manager and then rejects null input. Both
    // failures go only to the listener, so with no listener set such a call has no visible effect.
    public void start(InputStream inputStream) {
        if(mTranscriptionManager != null &&
                mTranscriptionManager.initialized()) {
            if(inputStream == null) {
                if(null != mListener) {
                    mListener.onError(WhisperResponseListener.INVALID_PARAMETERS_ERROR, new InvalidParameterException("inputStream should not be null!"));
                }
            } else {
                mTranscriptionManager.start(inputStream);
            }
        } else {
            if(null != mListener) {
                mListener.onError(WhisperResponseListener.NOT_INITIALIZED_ERROR, new RuntimeException("Whisper not initialized!"));
            }
        }
    }

    public void start(FileDescriptor fdIn) {
        if(mTranscriptionManager != null &&
                mTranscriptionManager.initialized()) {
            if(fdIn == null) {
                if(null != mListener) {
                    mListener.onError(WhisperResponseListener.INVALID_PARAMETERS_ERROR, new InvalidParameterException("inputStream should not be null!"));
                }
            } else {
                mTranscriptionManager.start(fdIn);
            }
        } else {
            if(null != mListener) {
                mListener.onError(WhisperResponseListener.NOT_INITIALIZED_ERROR, new RuntimeException("Whisper not initialized!"));
            }
        }
    }

    public void start(short[] audioData) {
        start(audioData, null);
    }

    // Unlike the stream, descriptor and file overloads, audioData is passed on without a null
    // check. The single-argument overload passes a null bundle.
    public void start(short[] audioData, Bundle bundle) {
        if(mTranscriptionManager != null &&
                mTranscriptionManager.initialized()) {
            mTranscriptionManager.start(audioData, bundle);
        } else {
            if(null != mListener) {
                mListener.onError(WhisperResponseListener.NOT_INITIALIZED_ERROR, new RuntimeException("Whisper not initialized!"));
            }
        }
    }

    // Null clears the whole filter and switches to auto-detection. A non-null code is added to the
    // existing filter rather than replacing it.
    public void setLanguageCode(String languageCode) {
        if(languageCode == null) {
            mLanguageCodeFilter.clear();
            mAutoDetect = true;
        } else {
            addLanguageCode(languageCode);
        }
    }

    // Language codes that results are restricted to; an empty list accepts every language (see
    // filterOutLanguageCode).
    private ArrayList<String> mLanguageCodeFilter = new ArrayList<>();
    // Replaces the filter. A null array or no arguments leave it empty and turn auto-detection on;
    // duplicates in the arguments are kept.
    public void setLanguageCodes(String... languageCodes) {
        mLanguageCodeFilter.clear();
        if(languageCodes != null) {
            Collections.addAll(mLanguageCodeFilter, languageCodes);
        }
        mAutoDetect = mLanguageCodeFilter.isEmpty();
        Log.d(TAG, "Language Filter: " + mLanguageCodeFilter);
    }

    // Replaces the filter with the entries of the given list, which is not kept itself, and
    // recomputes auto-detection.
    public void setLanguageCodes(ArrayList<String> languageCodes) {
        mLanguageCodeFilter.clear();
        mLanguageCodeFilter.addAll(languageCodes);
        mAutoDetect = mLanguageCodeFilter.isEmpty();
        Log.d(TAG, "Language Filter: " + mLanguageCodeFilter);
    }

    // Duplicates are skipped, so a filter filled only through this method holds each code at most
    // once. Auto-detection is recomputed after every non-null call.
    public void addLanguageCode(String languageCode) {
        if(languageCode == null) {
            return;
        }

        if(mLanguageCodeFilter.contains(languageCode)) {
            // Already contains
            Log.d(TAG, "Already contains " + languageCode);
        } else {
            mLanguageCodeFilter.add(languageCode);
        }
        mAutoDetect = mLanguageCodeFilter.isEmpty();
        Log.d(TAG, "Language Filter: " + mLanguageCodeFilter.toString());
    }

    // ArrayList.remove drops only the first match. Removing the last code empties the filter and
    // turns auto-detection back on.
    public void removeLanguageCode(String languageCode) {
        if(languageCode == null) {
            return;
        }

        if(mLanguageCodeFilter.contains(languageCode)) {
            mLanguageCodeFilter.remove(languageCode);
        }
        mAutoDetect = mLanguageCodeFilter.isEmpty();
        Log.d(TAG, "Language Filter: " + mLanguageCodeFilter.toString());
    }

    // Returns the live list; changes made to it directly bypass the mAutoDetect update performed
    // by the mutators above.
    public ArrayList<String> getLanguageCodes() {
        return mLanguageCodeFilter;
    }

    boolean containsLanguageCode(String code) {
        return mLanguageCodeFilter.contains(code);
    }
    // True only when the code is non-null, the filter is non-empty and the code is absent from it.
    // With filter [en, fr], "de" gives true and "en" gives false; an empty filter or a null code
    // gives false.
    boolean filterOutLanguageCode(String code) {
        if(code != null &&
            (mLanguageCodeFilter != null && !mLanguageCodeFilter.isEmpty())) {
            return !mLanguageCodeFilter.contains(code);
        }
        return false;
    }

    public void start(File audioFile) {
        if(mTranscriptionManager != null &&
                mTranscriptionManager.initialized()) {
            if(audioFile == null) {
                if(null != mListener) {
                    mListener.onError(WhisperResponseListener.INVALID_PARAMETERS_ERROR, new InvalidParameterException("inputStream should not be null!"));
                }
            } else {
                mTranscriptionManager.start(audioFile);
            }
        } else {
            if(null != mListener) {
                mListener.onError(WhisperResponseListener.NOT_INITIALIZED_ERROR, new RuntimeException("Whisper not initialized!"));
            }
        }
    }

    // Both stop and deInit just log and return when no manager exists, for example before any
    // init.
    public void stop() {
        if(mTranscriptionManager == null) {
            Log.d(TAG, "stop(): Whisper not initialized. Ignoring.");
            return;
        }

        mTranscriptionManager.stop();
    }

    public void deInit() {
        if(mTranscriptionManager == null) {
            Log.d(TAG, "deInit(): Whisper not initialized. Ignoring.");
            return;
        }
        mTranscriptionManager.deInit();
    }

    @Override
    public String toString() {
        return "vadLenFuture=" + this.mVadLenFuture +
                ", vadLenHangover=" + this.mVadLenHangover +
                ", vadThreshold=" + this.mVadThreshold +
                ", vadCmdEndDetectionThreshold=" + this.mVadCmdEndDetectionThreshold +
                ", translateEnabled=" + this.mTranslateEnabled +
                ", languageCode=" + this.mLanguageCodeFilter.toString() +
                ", suppressNonSpeech=" + this.mSuppressNonSpeech +
                ", showProgressIndicators=" + this.mShowProgressIndicators +
                ", enableContinuousTranscription=" + this.mEnableContinuousTranscription +
                ", mNoStartSpeechTimeout=" + this.mNoStartSpeechTimeout +
                ", mNoStartSpeechTimeout=" + this.mMinBufferMs +
                ", partialTranscriptionsEnabled=" + this.mPartialTranscriptionsEnabled;
    }

    // Collects settings for the private constructor. Its fields start at the same defaults as
    // Whisper's, and every setter returns this for chaining. There is no minimum buffer setting
    // here, so a built instance starts with DEFAULT_MIN_BUFFER_MS.
    public static class Builder {
        private int vadLenFuture              =   DEFAULT_DNNVAD_LEN_FUTURE            ;
        private int vadLenHangover            =   DEFAULT_DNNVAD_LEN_HANGOVER          ;
        private int vadThreshold              =   DEFAULT_DNNVAD_THRESHOLD;
        private int vadCmdEndDetectionThreshold = DEFAULT_DNNVAD_CMD_END_DETECTION_THRESHOLD;
        private boolean translateEnabled      =   DEFAULT_TRANSLATE_ENABLED;
        /**
         * Holds a single code. The constructor adds it to the filter, and null (the default) means
         * auto-detection.
         */
        private String languageCode           =   DEFAULT_LANGUAGE_CODE;
        private boolean suppressNonSpeech     =   DEFAULT_SUPPRESS_NON_SPEECH;
        private boolean showProgressIndicators=   DEFAULT_SHOW_PROGRESS_INDICATORS;
        private boolean enableContinuousTranscription
                                              =   DEFAULT_CONTINUOUS_TRANSCRIPTION_ENABLED;
        private int noStartSpeechTimeout = DEFAULT_NO_START_SPEECH_TIMEOUT;
        private boolean partialTranscriptionsEnabled = DEFAULT_PARTIAL_TRANSCRIPTIONS_ENABLED;

        /**
         * Unset by default; without a listener, failures are visible only through init's return
         * value and the log.
         */
        private WhisperResponseListener listener;

        private int aiLogLevel = DEFAULT_AI_LOG_LEVEL;

        public Builder() {

        }

        public Builder setVadLenFuture(int vadLenFuture) {
            this.vadLenFuture = vadLenFuture;
            return this;
        }

        public Builder setAILogLevel(int level) {
            this.aiLogLevel = level;
            return this;
        }

        /**
         * Uses the same 10 ms unit conversion as Whisper.setEndOfSpeechTimeoutMs: 2500 ms becomes
         * a hangover of 250.
         */
        public Builder setEndOfSpeechTimeoutMs(int endOfSpeechTimeoutMs) {
            return this.setVadLenHangover(endOfSpeechTimeoutMs / 10);
        }

        public Builder setNoStartSpeechTimeout(int timeout) {
            this.noStartSpeechTimeout = timeout;
            return this;
        }

        public Builder setVadLenHangover(int vadLenHangover) {
            this.vadLenHangover = vadLenHangover;
            return this;
        }

        public Builder setVadThreshold(int vadThreshold) {
            this.vadThreshold = vadThreshold;
            return this;
        }

        public Builder setVadCmdEndDetectionThreshold(int vadCmdEndDetectionThreshold) {
            this.vadCmdEndDetectionThreshold = vadCmdEndDetectionThreshold;
            return this;
        }

        public Builder setTranslationEnabled(boolean translationEnabled) {
            this.translateEnabled = translationEnabled;
            return this;
        }

        public Builder setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public Builder suppressNonSpeech(boolean suppress) {
            this.suppressNonSpeech = suppress;
            return this;
        }

        public Builder showProgressIndicators(boolean show) {
            this.showProgressIndicators = show;
            return this;
        }

        public Builder setListener(WhisperResponseListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enableContinuousTranscription(boolean enable) {
            this.enableContinuousTranscription = enable;
            return this;
        }

        public Builder enablePartialTranscriptions(boolean enable) {
            this.partialTranscriptionsEnabled = enable;
            return this;
        }

        public Whisper build() {
            return new Whisper(this);
        }

    }
}
