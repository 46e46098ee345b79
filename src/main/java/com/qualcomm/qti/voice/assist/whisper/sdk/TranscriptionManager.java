/*
 * Turns 16 kHz mono 16-bit PCM audio into text with a native Whisper model, and reports results,
 * speech start and end, errors and recording stop through the listener held by the Whisper config.
 * For a live stream, ProcessingThread reads fixed-size chunks and queues one task per chunk on a
 * single static executor. Each task runs the VAD, appends the chunk to a full buffer and,
 * optionally, a partial window, and transcribes when the VAD reports an end of command or a buffer
 * fills; it stops with an error when no speech arrives in time. Whole files go through
 * submitBuffer(byte[]) on the same executor, while PCM arrays go straight to the model. The
 * constructor must succeed first, each start recomputes buffer sizes, stop ends a session and
 * deInit frees the native objects after queued work; with debug enabled, transcriptions also write
 * PCM, WAV and text files.
 */
package com.qualcomm.qti.voice.assist.whisper.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;

import com.qualcomm.qti.vad.DNNVAD;
import com.qualcomm.whisper.WhisperNative;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TranscriptionManager {
    private static String TAG = TranscriptionManager.class.getSimpleName();
    public static final int BITS_PER_SAMPLE = 16;
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    public static final int DEFAULT_AUDIO_SAMPLE_RATE = DEFAULT_SAMPLE_RATE;
    private static final int DEFAULT_NUMBER_OF_CHANNELS = 1;
    /**
     * Starts at 30 s and is replaced from the model's maximum chunk length in createWhisper and
     * setConfigParams; being static, the value is shared by every instance.
     */
    private static int DEFAULT_MAX_BUFFER_MS = 30 * 1000;
    /**
     * 30000 ms * 16000 Hz * 2 bytes / 1000 = 960000 bytes initially; recomputed together with
     * DEFAULT_MAX_BUFFER_MS.
     */
    private static int DEFAULT_MAX_BUFFER_BYTES = DEFAULT_MAX_BUFFER_MS * DEFAULT_SAMPLE_RATE * (BITS_PER_SAMPLE / 8 * DEFAULT_NUMBER_OF_CHANNELS) / 1000;
    /**
     * Byte size of the partial-transcription window, taken from the config's minimum buffer
     * milliseconds; 0 until the constructor sets it.
     */
    private static int DEFAULT_MIN_BUFFER_BYTES = 0;
    private static final int DNN_FRAME_INPUT_MS = 10;
    /**
     * One 10 ms VAD frame is 10 * 16000 * 2 / 1000 = 320 bytes, or 160 samples; the frame length
     * in ms turns VAD frame indices into timestamps in transcribe and getStartVoiceIndex.
     */
    private static final int DNN_FRAME_INPUT_BYTES = DNN_FRAME_INPUT_MS * DEFAULT_SAMPLE_RATE * (BITS_PER_SAMPLE / 8 * DEFAULT_NUMBER_OF_CHANNELS) / 1000;
    private static final int DEFAULT_PREROLL_BUFFER_MS = 1500;
    /**
     * 1500 ms at 32 bytes per ms is 48000 bytes.
     */
    private static final int DEFAULT_PREROLL_BUFFER_BYTES = DEFAULT_PREROLL_BUFFER_MS * DEFAULT_SAMPLE_RATE * (BITS_PER_SAMPLE / 8 * DEFAULT_NUMBER_OF_CHANNELS) / 1000;
    /**
     * Capacity of mFullAudioData, set in ProcessingThread.run to the max buffer rounded up to a
     * whole number of read chunks; reaching it forces a final pass.
     */
    private int MAX_BUFFER_BYTES_FOR_FULL;
    /**
     * Fill level of mAudioData at which addToBuffer runs a partial transcription.
     */
    private int MAX_BUFFER_BYTES_FOR_SPLICE;
    /**
     * Milliseconds of audio sent to transcribe since the last start call; each transcribe adds its
     * buffer's length.
     */
    private int mDuration;
    /**
     * Audio gathered since the last final pass; mAudioDataLength bytes of it are valid and the
     * rest is zero.
     */
    private byte[] mFullAudioData;
    /**
     * Partial-transcription window; mSpliceIndex bytes are valid, and it is zeroed after each
     * partial check.
     */
    private byte[] mAudioData;
    private int mSpliceIndex = 0;
    private int mAudioDataLength;
    private int mMinBufferSize=0;
    /**
     * Static, so shared by all instances: wall-clock time of the last chunk the VAD marked as
     * speech, or of recording start before any speech.
     */
    private static long speechLastDetected;
    /**
     * Static flag, cleared at recording start and set on the first speech chunk; while it is false
     * the no-start timeout applies.
     */
    private static boolean hasDetectedSpeech;
    /**
     * Static single-thread executor shared by all instances; chunk tasks, whole-file work and the
     * release in deInit run one at a time in submission order, so they never overlap. It is never
     * shut down.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set after addToBuffer for each chunk, forced true for whole-file input and cleared after an
     * end of speech; transcribe is reached only while it is true.
     */
    private boolean mSpeechDetected;
    public static final int SIZEOF_WAV_HEADER = 44;
    /**
     * 640-byte block size used when copying PCM into WAV files.
     */
    public static final int SIZEOF_PROCESS_BUFFER = 320 * 2;
    private static final int REQUIRED_ARGS = 3;
    private static final int PRIMER_MAX = 3;
    /**
     * Live audio source read by ProcessingThread; stop closes it.
     */
    private InputStream mInputStream;
    /**
     * Posts dotsRunnable on the main thread.
     */
    private Handler dotsHandler = new Handler(Looper.getMainLooper());
    private boolean dotsRunning = false;
    /**
     * Progress indicator: every 500 ms it appends a dot to the partial text, reports it with
     * status 3 and reposts itself, until a non-empty transcription or the end of recording removes
     * the callbacks. The dots stay in mPartialTranscription, so later partial results begin with
     * them.
     */
    private Runnable dotsRunnable = new Runnable() {
        @Override
        public void run() {
            dotsRunning = true;
            if (mWhisperConfig.getListener() != null) {
                String text;
                // Locked on the instance because filterTranscription updates the same string from
                // the executor thread.
                synchronized (TranscriptionManager.this) {
                    mPartialTranscription += ".";
                    text = mPartialTranscription;
                }
                mWhisperConfig.getListener().onTranscription(text, null, false, 3, null);
            }
            dotsHandler.postDelayed(dotsRunnable, 500);
        }
    };
    /**
     * Running partial text, reset to empty at recording start and after each final result; guarded
     * by the instance lock.
     */
    private String mPartialTranscription;
    boolean trimEnabled = false;
    /**
     * Debug files that stay open across several final results of one session: the raw PCM of all
     * final passes, their logs, and the transcripts alone. They are closed, and the raw file is
     * copied to WAV, when a session ends.
     */
    private File mFullAudioFile = null;
    private File mFullAudioTranscriptFile = null;
    private File mTranscriptOnlyFile = null;
    private FileOutputStream mFullAudioOutputStream = null;
    private FileOutputStream mFullTranscriptOutputStream = null;
    private FileOutputStream mTranscriptOnlyOutputStream = null;
    /**
     * Debug file names use this timestamp, so they have one-second resolution.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMddyy_HHmmss");
    private WhisperNative mWhisper;
    private Whisper mWhisperConfig;
    private DNNVAD mDnnVad;
    private ProcessingThread mThread;
    /**
     * Order expected in modelPaths: vocabulary, encoder, decoder.
     */
    private static final int VOCABULARY_INDEX = 0;
    private static final int ENCODER_INDEX = 1;
    private static final int DECODER_INDEX = 2;

    static {
        // Loads the native Whisper library when the class is first used.
        try {
            Log.d(TAG, "Loaded whisper_lib");
            System.loadLibrary("whisper_lib");
        } catch (Exception e) {
            Log.e(TAG, "whisper_lib load failed");
        }
    }

    /**
     * Blocks construction without a config and model paths.
     */
    private TranscriptionManager() {
        throw new RuntimeException("Should not be using this constructor.");
    }

    /**
     * Constructor for TranscriptionManager
     *
     * @param whisperConfig Config for controlling different settings
     * @param additionalADSPPath   Additional ADSP Path for searching the DLLs.
     * @param vadAssetPath  Path used to initialize the VAD
     * @param modelPaths    Vocabulary, encoder and decoder paths
     * @throws InvalidParameterException If arguments are missing or the models are not found
     */
    public TranscriptionManager(Whisper whisperConfig, String additionalADSPPath, String vadAssetPath, String... modelPaths) throws InvalidParameterException {
        // At least three model paths are required; extra entries are ignored.
        if (additionalADSPPath == null || additionalADSPPath.isEmpty() || vadAssetPath == null || vadAssetPath.isEmpty() || modelPaths == null || modelPaths.length < 3) {
            throw new InvalidParameterException("Invalid ADSP Path or missing arguments!");
        }
        
        // Appends the vendor DSP folders and the caller's folder to any existing ADSP_LIBRARY_PATH
        // and overwrites the variable; an existing value A and a folder B give
        // A;/vendor/lib/rfsa/adsp;/dsp;B. This is set before the native model is created below.
        try {
            String adspLibPath = Os.getenv("ADSP_LIBRARY_PATH");
            String ADSP_LIBRARY_PATH = ";/vendor/lib/rfsa/adsp;/dsp;" + additionalADSPPath;
            ADSP_LIBRARY_PATH = (adspLibPath != null) ? (adspLibPath + ADSP_LIBRARY_PATH) : (ADSP_LIBRARY_PATH);
            Os.setenv(
                    "ADSP_LIBRARY_PATH",
                    ADSP_LIBRARY_PATH,
                    true);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception with TranscriptionManager. Cannot run Whisper.");
            // Failures while setting the variable surface as InvalidParameterException, the same
            // type the argument checks throw.
            throw new InvalidParameterException("Exception in TranscriptionManager! " + e.getMessage());
        }
        
        File f1 = null;
        File f2 = null;
        File f3 = null;
        f1 = new File(modelPaths[ENCODER_INDEX]);
        f2 = new File(modelPaths[DECODER_INDEX]);
        f3 = new File(modelPaths[VOCABULARY_INDEX]);

        // Only existence is checked; whether the files hold usable models is left to the native
        // init in createWhisper.
        if ((!f1.exists() || !f2.exists() || !f3.exists())) {
            throw new InvalidParameterException("Models not found or invalid.");
        }

        Log.d(TAG, "Begin initialization");

        // The config must be stored before createWhisper, which reads its log level and version.
        mWhisperConfig = whisperConfig;
        // createWhisper returns null on native init failure, and construction still finishes, so
        // callers check initialized().
        mWhisper = createWhisper(modelPaths[ENCODER_INDEX], modelPaths[DECODER_INDEX], modelPaths[VOCABULARY_INDEX]);

        initDnnVad(vadAssetPath);
        Log.d(TAG, "Initialization complete.");

        // For example, 2000 ms gives 2000 * 16000 * 2 / 1000 = 64000 bytes; the int product holds
        // only up to 67108 ms. setConfigParams recomputes this on every start.
        DEFAULT_MIN_BUFFER_BYTES = whisperConfig.getMinBufferMs() * DEFAULT_SAMPLE_RATE * (BITS_PER_SAMPLE/8 * DEFAULT_NUMBER_OF_CHANNELS) / 1000;
    }

    /**
     * Creates and initializes the VAD with the same config; only the constructor calls it.
     */
    private void initDnnVad(String vadAssetPath) {
        mDnnVad = new DNNVAD(mWhisperConfig, vadAssetPath);
        mDnnVad.initVAD();
    }

    /**
     * Delegates to the VAD's reInitVAD; the file start methods and the recording thread make the
     * same call themselves.
     */
    public void reinitDnnVad() {
        mDnnVad.reInitVAD();
    }

    /**
     * True only when both the VAD and the model were created; a failed native init leaves mWhisper
     * null.
     */
    public boolean initialized() {
        return mDnnVad != null && mWhisper != null;
    }

    /***
     * Setups the WhisperNative
     *
     * @param encoderPath  Encoder path.
     * @param decoderPath  Decoder path.
     * @param vocabPath    Full Vocabulary path.
     */
    private WhisperNative createWhisper(String encoderPath, String decoderPath, String vocabPath) {
        // Also assigns the field, which the constructor then sets again from the return value.
        mWhisper = new WhisperNative();
        Log.d(TAG, "Creating whisper: "
                + System.lineSeparator() + "encoder=" + encoderPath
                + System.lineSeparator() + "decoder=" + decoderPath
                + System.lineSeparator() + "vocab=" + vocabPath);

        mWhisper.setAILogLevel(mWhisperConfig.getAILogLevel());
        WhisperNative.WhisperErrorCode status = mWhisper.init(encoderPath, decoderPath, vocabPath);
        Log.d(TAG, "Whisper SDK Version=" + mWhisperConfig.getVersion());
        Log.d(TAG, "Whisper Version=" + mWhisper.getVersionString());
        Log.d(TAG, "maxChunkSamples=" + mWhisper.getMaxChunkSamples());

        // The max buffer is derived from the model's chunk limit in whole seconds, before the init
        // status is checked: 480000 samples give 30 s and 960000 bytes, while 250000 samples
        // truncate to 15 s and 480000 bytes.
        long maxChunkSamples = mWhisper.getMaxChunkSamples();
        DEFAULT_MAX_BUFFER_MS = (int)(maxChunkSamples/DEFAULT_SAMPLE_RATE) * 1000;
        DEFAULT_MAX_BUFFER_BYTES = DEFAULT_MAX_BUFFER_MS * DEFAULT_SAMPLE_RATE * (BITS_PER_SAMPLE / 8 * DEFAULT_NUMBER_OF_CHANNELS) / 1000;
        Log.d(TAG, "DEFAULT_MAX_BUFFER_MS=" + DEFAULT_MAX_BUFFER_MS + ", DEFAULT_MAX_BUFFER_BYTES=" + DEFAULT_MAX_BUFFER_BYTES);

        // On failure the field is nulled so initialized() reports false.
        if (status != WhisperNative.WhisperErrorCode.WHISPER_SUCCESS) {
            Log.e(TAG, "Failed to init model " + encoderPath + ", " + decoderPath);
            mWhisper = null;
        } else {
            Log.d(TAG, "Successfully initialized model " + encoderPath + ", " + decoderPath);
        }
        return mWhisper;
    }

    /**
     * Uses default sample rate, number of channels, and bits per sample to start transcription
     *
     * @param inputStream
     */
    public void start(InputStream inputStream) {
        // Live-stream path: ProcessingThread reads the stream and handles buffer setup, the VAD
        // reset and speech timing.
        Log.d(TAG, "start(InputStream)");
        mInputStream = inputStream;
        mDuration = 0;

        setConfigParams();

        // Only stop() clears mThread, so once a session has run, even one whose stream has ended,
        // stop() must be called before this starts a new thread; otherwise the new stream is
        // stored but never read.
        if (mThread == null) {
            mThread = new ProcessingThread();
            mThread.start();
        } else {
            Log.d(TAG, "Thread already running.");
        }
    }

    /**
     * Whole-file path for a WAV with a 44-byte header at 16 kHz mono 16-bit: a new thread skips
     * the header without parsing it, reads the samples into memory and hands them to
     * submitBuffer(byte[]), which transcribes on the executor.
     */
    public void start(FileDescriptor audioFile) {
        Log.d(TAG, "start(FileDescriptor)");

        Thread t = new Thread(() -> {
            int skipHeaderSize = 44;

            setConfigParams();
            mDnnVad.reInitVAD();
            mDuration = 0;

            try (FileInputStream inputStream = new FileInputStream(audioFile); BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                bufferedInputStream.skip(skipHeaderSize);
                // The array is sized from available() after the skip and filled by one read call.
                int bytesAvailable = bufferedInputStream.available();
                byte[] buffer = new byte[bytesAvailable];
                bufferedInputStream.read(buffer, 0, bytesAvailable);

                submitBuffer(buffer);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception " + e.getMessage());
            }
        });
        t.start();
    }

    /**
     * Same as the two-argument form, with no extra bundle.
     */
    public void start(short[] pcmBuf) {
        this.start(pcmBuf, null);
    }

    /**
     * Direct path for a whole PCM array, with no VAD, buffering, timeout or debug files: one
     * native call on its own thread (not the executor) and one final callback with status 0,
     * carrying a copy of the caller's bundle.
     */
    public void start(short[] pcmBuf, Bundle bundle) {
        Log.d(TAG, "start(pcmBuf)");

        Thread t = new Thread(() -> {
            setConfigParams();

            mDuration = 0;
            try {
                float[] fPcmBuf = new float[pcmBuf.length];

                // Scales signed 16-bit samples to floats in [-1, 1): -32768 becomes -1.0 and 16384
                // becomes 0.5.
                for(int i = 0; i < pcmBuf.length; ++i) {
                    fPcmBuf[i] = pcmBuf[i] / 32768.0f;
                }

                mWhisper.setTask(mWhisperConfig.getTranslationEnabled());

                ArrayList<String> languageCodes = mWhisperConfig.getLanguageCodes();
                // Exactly one configured language fixes the language; none or several switch to
                // auto detection.
                if (!languageCodes.isEmpty() && languageCodes.size() <= 1) {
                    Log.d(TAG, "1 language");
                    mWhisper.setLanguage(false, languageCodes.get(0));
                } else {
                    Log.d(TAG, "auto detect");
                    mWhisper.setLanguage(true, null);
                }

                // Two bytes per sample, so 16000 samples are 32000 bytes, or 1000 ms.
                long ms = BytesToMs(pcmBuf.length * 2);

                Log.d(TAG, "process " + pcmBuf.length + " samples (" + ms + " ms)");
                String processedStringUtf8 = mWhisper.process(fPcmBuf);

                // Get detected language
                String detectedLanguageCode = mWhisper.getDetectedLanguage();

                Log.d(TAG, "transcription=" + processedStringUtf8);
                Bundle callbackBundle = new Bundle();
                if (bundle != null) {
                    callbackBundle.putAll(bundle);
                }
                if (mWhisperConfig.getListener() != null) {
                    mWhisperConfig.getListener().onTranscription(processedStringUtf8, WhisperNative.getLanguageFromCode(detectedLanguageCode), true, 0, callbackBundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception " + e.getMessage());
            }
        });
        t.start();
    }

    /**
     * Same steps as start(FileDescriptor), opening the file by path.
     */
    public void start(File audioFile) {
        Log.d(TAG, "start(File)");

        Thread t = new Thread(() -> {
            int skipHeaderSize = 44;
            mDnnVad.reInitVAD();

            setConfigParams();
            mDuration = 0;

            try (FileInputStream inputStream = new FileInputStream(audioFile); BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                bufferedInputStream.skip(skipHeaderSize);
                int bytesAvailable = bufferedInputStream.available();
                byte[] buffer = new byte[bytesAvailable];
                bufferedInputStream.read(buffer, 0, bytesAvailable);
                submitBuffer(buffer);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception " + e.getMessage());
            }
        });
        t.start();
    }

    /**
     * Recomputes the static buffer sizes from the current config and model on every start, so a
     * changed minimum buffer in the config takes effect at the next start.
     */
    private void setConfigParams() {
        DEFAULT_MIN_BUFFER_BYTES = mWhisperConfig.getMinBufferMs() * DEFAULT_SAMPLE_RATE * (BITS_PER_SAMPLE / 8 * DEFAULT_NUMBER_OF_CHANNELS) / 1000;
        // this is how many bytes we'd have to buffer each time we want to trigger a speech input
        // to whisper

        long maxChunkSamples = mWhisper.getMaxChunkSamples();
        // Whole seconds of the model's chunk limit, computed the same way as in createWhisper.
        DEFAULT_MAX_BUFFER_MS = (int)(maxChunkSamples/DEFAULT_SAMPLE_RATE) * 1000;
        DEFAULT_MAX_BUFFER_BYTES = DEFAULT_MAX_BUFFER_MS * DEFAULT_SAMPLE_RATE * (BITS_PER_SAMPLE / 8 * DEFAULT_NUMBER_OF_CHANNELS) / 1000;
        Log.d(TAG, "DEFAULT_MAX_BUFFER_MS=" + DEFAULT_MAX_BUFFER_MS + ", DEFAULT_MAX_BUFFER_BYTES=" + DEFAULT_MAX_BUFFER_BYTES);
    }

    /**
     * Transcribes an in-memory recording on the executor. It cuts the data into buffer-sized
     * pieces, checks each with the VAD for a speech frame and sends each as a final transcription,
     * then closes the session's debug files.
     */
    private void submitBuffer(byte[] fileData) {
        executor.execute(() -> {
            // A fresh buffer of DEFAULT_MAX_BUFFER_BYTES replaces any buffer a recording session
            // sized; MAX_BUFFER_BYTES_FOR_FULL plays no part on this path.
            mFullAudioData = new byte[DEFAULT_MAX_BUFFER_BYTES];
            Arrays.fill(mFullAudioData, (byte) 0);

            int remainingBytes = fileData.length;
            // One more piece than whole buffers fit: 2000000 bytes with a 960000-byte buffer give
            // 3 pieces of 960000, 960000 and 80000. Exactly 960000 bytes give 2 pieces, the second
            // empty, which transcribe drops because it has no samples.
            int inputCount = fileData.length / mFullAudioData.length + 1;
            // Forced true so every piece is transcribed whatever the VAD says; the VAD result is
            // used only for the speech frame that becomes the timestamp.
            mSpeechDetected = true;
            for (int i = 0; i < inputCount; i++) {
                mAudioDataLength = Math.min(remainingBytes, mFullAudioData.length);
                System.arraycopy(fileData, i * mFullAudioData.length, mFullAudioData, 0, mAudioDataLength);

                remainingBytes -= mAudioDataLength;

                // Get speech frame.
                DNNVAD.ProcessResult result = mDnnVad.processVAD(mFullAudioData);
                int speechFrame = result.getSpeechFrame();

                // Transcribes the piece as final and clears the buffer for the next one.
                submitBuffer(speechFrame);
            }

            // Save to file.
            if (mFullAudioOutputStream != null) {
                try {
                    mFullAudioOutputStream.close();
                    // The WAV copy sits beside the raw file, with "bin" replaced in the file name only.
                    File wavFile = new File(mFullAudioFile.getParentFile(), mFullAudioFile.getName().replace("bin", "wav"));
                    copyWavFile(mFullAudioFile, wavFile);
                    mFullAudioOutputStream = null;
                } catch (IOException e) {
                    // Here an IOException is rethrown, ending this task before
                    // closeTranscriptStreams runs.
                    throw new RuntimeException(e);
                }
            }

            closeTranscriptStreams();
        });
    }

    /** Closes the two debug transcript streams, so a later final result opens new ones. */
    private void closeTranscriptStreams() {
        if (mFullTranscriptOutputStream != null) {
            try {
                mFullTranscriptOutputStream.close();
            } catch (Exception e) {
            }
            mFullTranscriptOutputStream = null;
        }

        if (mTranscriptOnlyOutputStream != null) {
            try {
                mTranscriptOnlyOutputStream.close();
            } catch (Exception e) {
            }
            mTranscriptOnlyOutputStream = null;
        }
    }

    /***
     * Call to stop transcription.
     */
    public void stop() {

        try {
            if (mThread != null) {
                // Only sets a flag; the thread checks it before its next read, so a read that is
                // already blocked keeps the thread alive.
                mThread.stopThread();

                if (mFullAudioOutputStream != null) {
                    try {
                        mFullAudioOutputStream.close();
                        File wavFile = new File(mFullAudioFile.getParentFile(), mFullAudioFile.getName().replace("bin", "wav"));
                        copyWavFile(mFullAudioFile, wavFile);
                    } catch (IOException e) {
                    }
                    mFullAudioOutputStream = null;
                }

                closeTranscriptStreams();

                try {
                    // Waits at most 500 ms; mThread is cleared below even if the thread is still
                    // inside a read.
                    mThread.join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //cleanup thread
                mThread = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            // The stream is closed after the join; if the close makes a blocked read fail, run
            // ends through its IOException branch.
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * To be called before disposing of the object.
     */
    public void deInit(){
        try{
            stop();
            // Queued behind any pending chunk or file tasks on the single-thread executor, so the
            // VAD and model are released only after work already submitted has run.
            executor.execute(() -> {
                try {
                    mDnnVad.deinitVAD();
                    mWhisper.free();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds the per-chunk task run on the executor: it runs the VAD on the chunk, appends the
     * chunk to the buffers, updates speech timing and, on an end of command, transcribes what was
     * gathered.
     */
    private Runnable getExecutorRunnable(byte[] data) {
        return () -> {
            // short-circuit in case the thread is no longer available (in the middle of a chunk?)
            if (mThread == null || mThread.mToStop) {
                return;
            }

            // Timeouts are measured in wall-clock time when each task runs, not in audio length.
            long voiceProcStart = System.currentTimeMillis();

            DNNVAD.ProcessResult result = mDnnVad.processVAD(data);

            // addToBuffer runs before mSpeechDetected is updated, so its partial and full-buffer
            // checks use the previous chunk's speech state.
            addToBuffer(data, result.getSpeechFrame());
            mSpeechDetected = result.isSuccess() && result.isSpeechDetected();

            if (mSpeechDetected) {
                Log.d(TAG, "speech detected");
                // The first speech of a session reports onSpeechStart once; hasDetectedSpeech then
                // stays true, even across ends of speech.
                if (!hasDetectedSpeech) {
                    Log.d(TAG, "__SPEECH DETECTED__");
                    if (mWhisperConfig.getListener() != null) {
                        mWhisperConfig.getListener().onSpeechStart();
                    }
                    hasDetectedSpeech = true;
                    // set the temporary timestamp so we don't timeout the program
                    speechLastDetected = voiceProcStart;
                }
                speechLastDetected = voiceProcStart;
            } else {
                // Before any speech, silence longer than the timeout since recording start ends
                // the session with error -4; with a 5000 ms timeout, a chunk processed 5200 ms
                // after start stops it.
                if (!hasDetectedSpeech && voiceProcStart - speechLastDetected > mWhisperConfig.getNoStartSpeechTimeout()) {
                    Log.d(TAG, ">>>>> NO SPEECH TIMEOUT <<<<<<");
                    stopOnErrorAndNotifyClient(-4);
                    return;
                // No continuous speech detection (e.g. PTT)
                } else if (!mWhisperConfig.continuousTranscriptionEnabled() && voiceProcStart - speechLastDetected > mWhisperConfig.getNoStartSpeechTimeout()) {
                    Log.d(TAG, ">>>>> NO SPEECH TIMEOUT - NON-CONTINUOUS MODE <<<<<<");
                    stopOnErrorAndNotifyClient(-4);
                    return;
                }
            }
            // An end of command counts only on a successful result that still reports speech.
            if (result.isSuccess() && result.isSpeechDetected() && result.isCmdEndDetected()) {
                Log.d(TAG, "__END OF SPEECH__");
                // Final transcription of everything gathered, timestamped with this chunk's speech
                // frame; mSpeechDetected was just set true, so transcribe is reached.
                submitBuffer(result.getSpeechFrame());
                if (mWhisperConfig.getListener() != null) {
                    mWhisperConfig.getListener().onSpeechEnd();
                }
                if (!mWhisperConfig.continuousTranscriptionEnabled()) {
                    // No continuous speech detection (e.g. PTT)
                    // We should disable the voice recorder
                    if (mThread != null) {
                        mThread.stopThread();
                    }
                    if (mFullAudioOutputStream != null) {
                        try {
                            mFullAudioOutputStream.close();
                            File wavFile = new File(mFullAudioFile.getParentFile(), mFullAudioFile.getName().replace("bin", "wav"));
                            copyWavFile(mFullAudioFile, wavFile);
                        } catch (IOException e) {
                        }
                        mFullAudioOutputStream = null;
                    }

                    closeTranscriptStreams();
                }
                // The VAD and the flag are reset for the next utterance; submitBuffer has already
                // cleared the buffers.
                mDnnVad.resetVAD();
                mSpeechDetected = false;
            }
        };
    }

    /**
     * Stops the live thread and reports the code to the listener; debug files are left open.
     */
    private void stopOnErrorAndNotifyClient(int i) {
        if (mThread != null) {
            mThread.stopThread();
        }

        if (mWhisperConfig.getListener() != null) {
            mWhisperConfig.getListener().onError(i, new Exception("Exception code=" + i));
        }
    }

    /**
     * Buffer the data to a internal buffer.
     * Start the transcription when enough data is accumulated
     *
     * @param buffer       The data
     * @param speechStart  The speech frame reported by the VAD
     */
    private void addToBuffer(byte[] buffer, int speechStart) {
        // Fits because a live session sizes mFullAudioData to a whole number of equal chunks, so
        // it fills exactly to MAX_BUFFER_BYTES_FOR_FULL and is flushed below before the next chunk
        // arrives.
        System.arraycopy(buffer, 0, mFullAudioData, mAudioDataLength, buffer.length);
        mAudioDataLength += buffer.length;

        // Submit every time enough bytes are accumulated
        if(mWhisperConfig.partialTranscriptionsEnabled()) {
            // mAudioData has the full buffer's capacity, so the window fits as long as
            // MAX_BUFFER_BYTES_FOR_SPLICE stays below it.
            System.arraycopy(buffer, 0, mAudioData, mSpliceIndex, buffer.length);
            mSpliceIndex += buffer.length;
            // Example: a 64000-byte window with 3584-byte chunks gives a threshold of 64000 + 3072
            // = 67072, reached after 19 chunks (68096 bytes); a 0 ms minimum makes every chunk
            // trigger.
            if (mSpliceIndex >= MAX_BUFFER_BYTES_FOR_SPLICE) {
                Log.d(TAG, "Max splice bytes, mSpeechDetected=" + mSpeechDetected);
                if (mSpeechDetected) {
                    // Uses the previous chunk's speech state; either way the window is emptied
                    // below, so non-speech audio in it never reaches a partial.
                    transcribe(true, speechStart);
                }
                mSpliceIndex = 0;
                Arrays.fill(mAudioData, (byte) 0);
            }
        }

        // Submit the full buffer once it is filled
        if (mAudioDataLength >= MAX_BUFFER_BYTES_FOR_FULL) {
            Log.d(TAG, "Max full bytes recorded. mSpeechDetected=" + mSpeechDetected);
            submitBuffer(speechStart);
        }
    }

    /**
     * Submit the buffer starting at offset to full Whisper model
     */
    private void submitBuffer(int speechFrame) {
        Log.d(TAG, "max=" + MAX_BUFFER_BYTES_FOR_FULL);
        Log.d(TAG, "submitBuffer(), mAudioDataLength=" + mAudioDataLength);

        // Without speech the gathered audio is discarded.
        if (mSpeechDetected) {
            transcribe(false, speechFrame);
        }
        Arrays.fill(mFullAudioData, (byte) 0);
        mAudioDataLength = 0;

    }

    /**
     * Transcribes the buffer and reports the result to the listener
     *
     * @param isPartial If set to true, submits the mAudioData buffer, else submits mFullAudioData
     * @param speechFrame The frame in which speech was detected
     */
    private void transcribe(boolean isPartial, int speechFrame) {
        Log.d(TAG, "transcribe isPartial=" + isPartial);

        //Prepare audio for processing
        byte[] byteBuffer;
        long bytesToMs;
        short[] pcmBuff;
        // Partial passes use the window and final passes the full buffer; both are copied to
        // exact-length arrays so the debug files hold only valid bytes.
        if (isPartial) {
            byteBuffer = new byte[mSpliceIndex];
            System.arraycopy(mAudioData, 0, byteBuffer, 0, byteBuffer.length);

            pcmBuff = new short[byteBuffer.length / 2];
            // Reads the first mSpliceIndex/2 little-endian samples; the wrapped array holds the
            // same leading bytes as byteBuffer.
            ByteBuffer.wrap(mAudioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmBuff);
        } else {
            byteBuffer = new byte[mAudioDataLength];
            System.arraycopy(mFullAudioData, 0, byteBuffer, 0, byteBuffer.length);

            pcmBuff = new short[byteBuffer.length / 2];
            ByteBuffer.wrap(byteBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmBuff);
        }

        // An empty buffer returns with no callback, for example the empty last piece of
        // submitBuffer(byte[]) or a lone odd byte.
        if (pcmBuff.length <= 0) {
            Log.d(TAG, "pcmBuf is empty.");
            return;
        }

        // Prepare WAVBufferFloat audio buffer (short[] -> float[])
        float[] WAVBufferFloat = new float[pcmBuff.length];
        for (int i = 0; i < pcmBuff.length; ++i) {
            WAVBufferFloat[i] = pcmBuff[i] / 32768.0f;
        }

        // Set task value of whisper
        mWhisper.setTask(mWhisperConfig.getTranslationEnabled());

        // For setting language
        // Send languageCodes
        ArrayList<String> languageCodes = mWhisperConfig.getLanguageCodes();
        // Same rule as start(short[], Bundle): one code fixes the language, otherwise auto
        // detection.
        if (!languageCodes.isEmpty() && languageCodes.size() <= 1) {
            Log.d(TAG, "1 language");
            mWhisper.setLanguage(false, languageCodes.get(0));
        } else {
            Log.d(TAG, "auto detect");
            mWhisper.setLanguage(true, null);
        }

        // Duration from the sample count: 8000 samples are 16000 bytes, or 500 ms.
        bytesToMs = BytesToMs(pcmBuff.length * 2);

        // Latency covers the native call plus filtering, not the buffer copies above.
        long startTime = System.currentTimeMillis();

        Log.d(TAG, "process " + pcmBuff.length + " samples (" + bytesToMs + " ms)");

        String processedString = mWhisper.process(WAVBufferFloat);

        // Get detected language
        String detectedLanguageCode = mWhisper.getDetectedLanguage();
        String detectedLanguage = WhisperNative.getLanguageFromCode(detectedLanguageCode);

        String transcriptionLog = "";
        transcriptionLog += mWhisperConfig.toString() + System.lineSeparator() + System.lineSeparator();
        transcriptionLog += "samples=" + pcmBuff.length + " (" + bytesToMs + " ms)" + System.lineSeparator() + System.lineSeparator();
        transcriptionLog += "Language=" + detectedLanguage + " [" + detectedLanguageCode + "]" + System.lineSeparator();
        transcriptionLog += "isPartial=" + isPartial + System.lineSeparator();
        transcriptionLog += "RawTranscription=" + processedString + System.lineSeparator();

        // Languages the config filters out produce no callback; only the debug log records them.
        if (mWhisperConfig.filterOutLanguageCode(detectedLanguageCode)) {
            Log.d(TAG, "Detected " + detectedLanguageCode + ", not supported. Ignoring");
            transcriptionLog += "Error: Detected " + detectedLanguageCode + ", not supported. Ignoring." + System.lineSeparator();
            writeDebugLog(transcriptionLog, isPartial, startTime, byteBuffer);
            return;
        }

        Log.d(TAG, "Detected detectedLanguageCode: "+ detectedLanguageCode);
        // language not found, throw away the invalid transcription
        if(detectedLanguageCode.equals("nn")) {
            Log.d(TAG, "nn language detected!!!! throwing away invalid");
            transcriptionLog += "Error: nn language detected!!!! throwing away invalid" + System.lineSeparator();
            writeDebugLog(transcriptionLog, isPartial, startTime, byteBuffer);

            // also notify the TranscriptionListener
            if (mWhisperConfig.getListener() != null) {
                mWhisperConfig.getListener().onTranscription("", "", !isPartial, 2, null);
            }
            return;
        }

        // Strips non-speech markers and, for partials, accumulates text, so a partial
        // processedString is the whole running partial text.
        String processedString2 = filterTranscription(processedString, isPartial);
        processedString = processedString2;

        transcriptionLog += "Transcription=" + processedString + System.lineSeparator();

        long latency = System.currentTimeMillis() - startTime;
        Log.d(TAG, "Latency=" + latency);
        transcriptionLog += "ms=" + bytesToMs + System.lineSeparator();
        transcriptionLog += "Latency=" + latency + System.lineSeparator();
        
        Bundle dict = null;
        if (!isPartial) {
            dict = new Bundle();

            // Prepend the timestamp
            int milliseconds = speechFrame * DNN_FRAME_INPUT_MS;
            transcriptionLog += "StartOfSpeechFrame(ms)=" + milliseconds;
            dict.putInt("SPEECH_TIMESTAMP", milliseconds);
        }

        mDuration += bytesToMs;
        // Text that is empty or still contains [BLANK_AUDIO], which survives when non-speech
        // suppression is off, is sent as empty text with status 1 instead.
        if (!processedString.isEmpty() && !processedString.contains("[BLANK_AUDIO]")) {
            // Real text ends the progress dots for the rest of the session.
            if(dotsRunning) {
                dotsHandler.removeCallbacksAndMessages(null);
                dotsRunning = false;
            }


            if (mWhisperConfig.getListener() != null) {
                mWhisperConfig.getListener().onTranscription(processedString, detectedLanguage, !isPartial, 0, dict);
            }
            // The transcript-only stream is opened here on the first final result, and
            // writeDebugLog further down reuses it.
            if (mWhisperConfig.isDebugEnabled() && !isPartial) {
                try {
                    if (mTranscriptOnlyOutputStream == null) {
                        mTranscriptOnlyFile = new File(mWhisperConfig.getDebugDir(), DATE_FORMAT.format(startTime) + "_transcript.txt");
                        mTranscriptOnlyOutputStream = new FileOutputStream(mTranscriptOnlyFile);
                    }
                    mTranscriptOnlyOutputStream.write(processedString.getBytes());
                } catch (IOException e) {
                }
            }
        } else {
            if (mWhisperConfig.getListener() != null) {
                mWhisperConfig.getListener().onTranscription("", detectedLanguage, !isPartial, 1, dict);
            }
        }

        Log.d(TAG, "transcriptionLog" + System.lineSeparator() + "---------------" + System.lineSeparator() + transcriptionLog);

        // Runs on every path that reaches this point, blank results included.
        writeDebugLog(transcriptionLog, isPartial, startTime, byteBuffer);
    }
    
    /**
     * When debug is on, writes this pass's PCM and log to files named by second and partial/final,
     * copies the PCM to a WAV, and for final passes appends to the session-wide files. Two passes
     * of the same kind within one second reuse, and overwrite, the same file names.
     */
    private void writeDebugLog(String transcriptionLog, boolean isPartial, long startTime, byte[] byteBuffer) {
        // Output debug results to file
        if (mWhisperConfig.isDebugEnabled()) {
            File parentFolder = mWhisperConfig.getDebugDir();
            String dateStr = DATE_FORMAT.format(startTime);
            String partialStr = isPartial ? "_partial" : "_final";
            File pcmPath = new File(parentFolder, dateStr + partialStr + "_pcm.bin");
            File transcriptionPath = new File(parentFolder, dateStr + partialStr + "_transcription.txt");

            try (FileOutputStream pcmStream = new FileOutputStream(pcmPath);
                    FileOutputStream transcriptionStream = new FileOutputStream(transcriptionPath)) {
                transcriptionStream.write(transcriptionLog.getBytes());
                pcmStream.write(byteBuffer);

                // Output to  "full" files
                if (!isPartial) {
                    if (mFullAudioOutputStream == null) {
                        mFullAudioFile = new File(parentFolder, dateStr + "_full_pcm.bin");
                        mFullAudioOutputStream = new FileOutputStream(mFullAudioFile);
                    }
                    mFullAudioOutputStream.write(byteBuffer);

                    if (mFullTranscriptOutputStream == null) {
                        mFullAudioTranscriptFile = new File(parentFolder, dateStr + "_full_transcription.txt");
                        mFullTranscriptOutputStream = new FileOutputStream(mFullAudioTranscriptFile);
                    }

                    // Opened here too so that blank final results, which skip the write in
                    // transcribe, still create the transcript-only file.
                    if (mTranscriptOnlyOutputStream == null) {
                        mTranscriptOnlyFile = new File(parentFolder, dateStr + "_transcript.txt");
                        mTranscriptOnlyOutputStream = new FileOutputStream(mTranscriptOnlyFile);
                    }

                    String fullTranscriptionLog = "";
                    fullTranscriptionLog += dateStr + System.lineSeparator();
                    fullTranscriptionLog += "----------------------" + System.lineSeparator();
                    fullTranscriptionLog += transcriptionLog + System.lineSeparator();

                    mFullTranscriptOutputStream.write(fullTranscriptionLog.getBytes());
                }
            } catch (Exception ex) {
                // Do nothing so exception in debugging doesn't crash apps
            }

            // Runs even if the writes above failed; copyWavFile prints and swallows its own
            // errors.
            File wavFile = new File(parentFolder, dateStr + partialStr + "_pcm.wav");
            copyWavFile(pcmPath, wavFile);
        }
    }

    /**
     * Processes the original transcription from whisper
     */
    private String filterTranscription(String processedString, boolean isPartial) {
        String outputStr = "";
        Log.d(TAG, "Whisper Transcription: " + processedString);
        outputStr = processedString;
        // The patterns are greedy within a line: "a (x) b (y) c" becomes "a  c", since everything
        // from the first ( to the last ) goes; square brackets and asterisk pairs are removed the
        // same way.
        if (mWhisperConfig.getSuppressNonSpeech()) {
            outputStr = processedString;
            outputStr = outputStr.replaceAll("\\(.*\\)", "");
            outputStr = outputStr.replaceAll("\\[.*\\]", "");
            outputStr = outputStr.replaceAll("\\*.*\\*", "");
            Log.d(TAG, "SuppressNonSpeech: " + outputStr);
        }
        // Partial text drops ASCII punctuation and is appended to the running text: "Hello," then
        // " world." give "Hello world".
        if (isPartial) {
            synchronized (this) {
                mPartialTranscription += outputStr.replaceAll("\\p{Punct}", "");
                outputStr = mPartialTranscription;
            }
            Log.d(TAG, "Final Partial: " + outputStr);
        }
        else
            synchronized (this) {
                mPartialTranscription = "";
            }

        return outputStr;
    }

    // Finds the byte offset at which voice starts.
    private int getStartVoiceIndex(short[] pcmBuf) {
        int startFrame = 0;
        DNNVAD.ProcessResult result = mDnnVad.processVAD(pcmBuf);
        Log.d(TAG, result.toString());
        // Frame 25 is 250 ms, which MsToBytes turns into 8000 bytes.
        startFrame = result.getStartFrame() * DNN_FRAME_INPUT_MS;
        int startIndex = (int) MsToBytes(startFrame);
        Log.d(TAG, "startIndex=" + startIndex + " (" + startFrame + " ms)");
        return startIndex;
    }

    /**
     * Writes a 44-byte header sized from the source's length, then copies the source bytes
     * unchanged in 640-byte blocks, overwriting the destination; missing files and I/O errors are
     * printed, not thrown.
     */
    public static void copyWavFile(File source, File destination) {
        Log.d(TAG, "copyWavFile " + source + " to " + destination);
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(destination); ) {
            byte[] buffer = new byte[SIZEOF_PROCESS_BUFFER];
            int bytesRead;
            // The header describes the source as raw 16 kHz mono 16-bit PCM.
            byte[] wavHeader = getWavHeader(in.getChannel().size());
            out.write(wavHeader, 0, wavHeader.length);
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a little-endian WAV header for fixed 16 kHz mono 16-bit PCM; only the two size fields
     * depend on the argument.
     */
    static public byte[] getWavHeader(long totalAudioLen) {
        // Worked values: 32000 audio bytes give 32036 in the RIFF size field, and byteRate is
        // 16000 * 2 = 32000. Size fields keep only the low 32 bits.
        long totalDataLen = totalAudioLen + 36;
        long longSampleRate = 16000;
        long byteRate = longSampleRate * BITS_PER_SAMPLE / 8 * DEFAULT_NUMBER_OF_CHANNELS;

        byte[] wavheader = new byte[44];
        wavheader[0] = 'R'; // RIFF
        wavheader[1] = 'I';
        wavheader[2] = 'F';
        wavheader[3] = 'F';
        wavheader[4] = (byte) (totalDataLen & 0xff);
        wavheader[5] = (byte) ((totalDataLen >> 8) & 0xff);
        wavheader[6] = (byte) ((totalDataLen >> 16) & 0xff);
        wavheader[7] = (byte) ((totalDataLen >> 24) & 0xff);
        wavheader[8] = 'W';
        wavheader[9] = 'A';
        wavheader[10] = 'V';
        wavheader[11] = 'E';
        wavheader[12] = 'f'; // 'fmt chunk'
        wavheader[13] = 'm';
        wavheader[14] = 't';
        wavheader[15] = ' ';
        wavheader[16] = 16; // 4 bytes: size of 'fmt ' chunk
        wavheader[17] = 0;
        wavheader[18] = 0;
        wavheader[19] = 0;
        wavheader[20] = 1; // format = 1
        wavheader[21] = 0;
        wavheader[22] = DEFAULT_NUMBER_OF_CHANNELS;
        wavheader[23] = 0;
        wavheader[24] = (byte) (longSampleRate & 0xff);
        wavheader[25] = (byte) ((longSampleRate >> 8) & 0xff);
        wavheader[26] = (byte) ((longSampleRate >> 16) & 0xff);
        wavheader[27] = (byte) ((longSampleRate >> 24) & 0xff);
        wavheader[28] = (byte) (byteRate & 0xff); // byte rate
        wavheader[29] = (byte) ((byteRate >> 8) & 0xff);
        wavheader[30] = (byte) ((byteRate >> 16) & 0xff);
        wavheader[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block align is 1 * 16 / 8 = 2 bytes per sample frame.
        wavheader[32] = (byte) (DEFAULT_NUMBER_OF_CHANNELS * BITS_PER_SAMPLE / 8); // block align
        wavheader[33] = 0;
        wavheader[34] = BITS_PER_SAMPLE; // bits per sample
        wavheader[35] = 0;
        wavheader[36] = 'd';
        wavheader[37] = 'a';
        wavheader[38] = 't';
        wavheader[39] = 'a';
        wavheader[40] = (byte) (totalAudioLen & 0xff);
        wavheader[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        wavheader[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        wavheader[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        return wavheader;
    }

    /**
     * Exactly 32 bytes per ms at 16 kHz mono 16-bit, so 250 ms give 8000 bytes.
     */
    public static long MsToBytes(long ms) {
        return (ms * DEFAULT_AUDIO_SAMPLE_RATE * (BITS_PER_SAMPLE / 8) * DEFAULT_NUMBER_OF_CHANNELS) / 1000;
    }

    /**
     * Float division, then truncation: 1000 bytes are 31.25 ms and return 31; 32000 bytes return
     * 1000.
     */
    public static long BytesToMs(long bytes) {
        return (long) (((float) bytes / (DEFAULT_AUDIO_SAMPLE_RATE * (BITS_PER_SAMPLE / 8) * DEFAULT_NUMBER_OF_CHANNELS)) * 1000);
    }

    /**
     * Reader for the live stream: sizes the buffers, resets session state and the VAD, then reads
     * fixed-size chunks and queues one executor task per chunk until stopped or the stream ends.
     */
    private class ProcessingThread extends Thread {
        private byte[] mData;
        /**
         * Volatile because stop(), stopOnErrorAndNotifyClient and chunk tasks set it from other
         * threads; run checks it before each read, and chunk tasks check it before doing any work.
         */
        private volatile boolean mToStop = false;

        public ProcessingThread() {
        }

        @Override
        public void run() {
            int bytesRead = 0;

            try {
                Log.d(TAG, "run()");

                // Only the size is used, as the read chunk length; a zero or negative result makes
                // the allocation or the modulo below throw, and the thread ends through the
                // generic catch.
                mMinBufferSize = AudioRecord.getMinBufferSize(
                        DEFAULT_AUDIO_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                Log.d(TAG, "minBufferSize=" + mMinBufferSize);

                mData = new byte[mMinBufferSize];

                // Resize the audio data buffers to the required size
                int newSize = DEFAULT_MAX_BUFFER_BYTES + (mMinBufferSize - DEFAULT_MAX_BUFFER_BYTES % mMinBufferSize) % mMinBufferSize;
                mFullAudioData = new byte[newSize];
                MAX_BUFFER_BYTES_FOR_FULL = newSize;
                mAudioData = new byte[newSize];
                // The window is the minimum bytes plus their remainder by the chunk size, for
                // example 64000 + 3072 = 67072 for 3584-byte chunks.
                MAX_BUFFER_BYTES_FOR_SPLICE = DEFAULT_MIN_BUFFER_BYTES + DEFAULT_MIN_BUFFER_BYTES % mMinBufferSize;

                Arrays.fill(mFullAudioData, (byte) 0);
                Arrays.fill(mAudioData, (byte) 0);
                mSpliceIndex = 0;
                mAudioDataLength = 0;

                // Reset before the dots start, so they append to empty text.
                mPartialTranscription = "";

                // Forgets any finished raw debug file so that the first final result opens a new
                // one.
                mFullAudioFile = null;
                mFullAudioOutputStream = null;

                mDnnVad.reInitVAD();


                if (mWhisperConfig.getShowProgressIndicators()) {
                    dotsHandler.post(dotsRunnable);
                } else {
                    dotsHandler.removeCallbacksAndMessages(null);
                }

                // The no-start timeout counts from here.
                speechLastDetected = System.currentTimeMillis();
                hasDetectedSpeech = false;
                Log.d(TAG, "SpeechTimeout=" + mWhisperConfig.getNoStartSpeechTimeout());
                // Main voice recognition loop
                while (!mToStop && ( bytesRead = mInputStream.read(mData, 0, mData.length)) >= 0) {
                    if (bytesRead < mData.length) {
                        Log.d(TAG, "bytes read " + bytesRead + " is less than requested " + mData.length);
                    }
                    // mData is reused by the next read while the executor works on this chunk
                    // asynchronously, so each chunk gets its own copy. Every chunk is mData.length
                    // bytes long; after a short read the remaining bytes stay zero.
                    byte[] audioDataToProcess = new byte[mData.length];
                    System.arraycopy(mData, 0, audioDataToProcess, 0, bytesRead);
                    Runnable execute = getExecutorRunnable(audioDataToProcess);
                    executor.execute(execute);
                }
            } catch (IOException e) {
                Log.w(TAG, "InputStream is closed!");
                mToStop = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Whatever ended the loop, the dots stop and the listener gets onRecordingStopped;
                // after end of stream the flag stays false, so chunk tasks still queued may run
                // fully after this callback.
                dotsHandler.removeCallbacksAndMessages(null);
                dotsRunning = false;
                if (mWhisperConfig.getListener() != null) {
                    mWhisperConfig.getListener().onRecordingStopped();
                }
            }
        }

        /**
         * Only sets the flag; the reference in mThread stays until stop().
         */
        public void stopThread() {
            mToStop = true;
        }
    }
}
