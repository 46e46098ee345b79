// Stand-in for the vendor's native Whisper speech-to-text engine (libwhisper_lib.so, a vendor
// library that cannot be had). It has only the members the app calls. The speech to text is
// handed on to CMU Sphinx4 (net.sf.phat:sphinx4-core and sphinx4-data, offline, English models
// bundled in the jar); the vendor's model files named in init() are only checked to be readable.
package com.qualcomm.whisper;

import edu.cmu.sphinx.api.AbstractSpeechRecognizer;
import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.Context;
import edu.cmu.sphinx.api.SpeechResult;
import edu.cmu.sphinx.result.Result;
import edu.cmu.sphinx.util.TimeFrame;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class WhisperNative {
    public enum WhisperErrorCode {
        WHISPER_SUCCESS,
        WHISPER_ERROR_INVALID_MODEL,
        WHISPER_ERROR_INIT_FAILED,
    }

    /**
     * Loading the acoustic and language models takes seconds, so every instance shares one, kept
     * allocated; each utterance is a new speech source for it.
     */
    private static SharedRecognizer shared;

    private static final class SharedRecognizer extends AbstractSpeechRecognizer {
        SharedRecognizer(Context context) throws IOException {
            super(context);
            recognizer.allocate();
        }

        String recognize(byte[] pcm) {
            context.setSpeechSource(new ByteArrayInputStream(pcm), TimeFrame.INFINITE);
            StringBuilder text = new StringBuilder();
            Result result;
            while ((result = recognizer.recognize()) != null) {
                String hypothesis = new SpeechResult(result).getHypothesis();
                if (hypothesis != null && !hypothesis.trim().isEmpty()) {
                    if (text.length() > 0) text.append(' ');
                    text.append(hypothesis.trim());
                }
            }
            return text.toString();
        }
    }

    private boolean initialized = false;
    private String detectedLanguage = null;
    private int logLevel = 0;
    private boolean translate = false;

    public WhisperNative() {
    }

    public WhisperErrorCode init(String encoderPath, String decoderPath, String vocabPath) {
        for (String path : new String[]{encoderPath, decoderPath, vocabPath}) {
            if (path == null || !new File(path).canRead()) {
                return WhisperErrorCode.WHISPER_ERROR_INVALID_MODEL;
            }
        }
        synchronized (WhisperNative.class) {
            if (shared == null) {
                try {
                    Configuration configuration = new Configuration();
                    configuration.setAcousticModelPath("resource:/edu/cmu/sphinx/models/en-us/en-us");
                    configuration.setDictionaryPath("resource:/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict");
                    configuration.setLanguageModelPath("resource:/edu/cmu/sphinx/models/en-us/en-us.lm.bin");
                    shared = new SharedRecognizer(new Context(configuration));
                } catch (IOException | RuntimeException e) {
                    return WhisperErrorCode.WHISPER_ERROR_INIT_FAILED;
                }
            }
        }
        initialized = true;
        return WhisperErrorCode.WHISPER_SUCCESS;
    }

    public void setAILogLevel(int level) {
        logLevel = level;
    }

    /** True asks for a translation into English; the recognizer only transcribes English. */
    public void setTask(boolean translate) {
        this.translate = translate;
    }

    /**
     * Transcribes one utterance of 16 kHz mono samples in [-1, 1]. Returns null when not
     * initialized, and an empty string when nothing was recognized.
     */
    public String process(float[] samples) {
        if (!initialized || samples == null) {
            return null;
        }
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int v = Math.round(Math.max(-1f, Math.min(1f, samples[i])) * 32767f);
            pcm[2 * i] = (byte) (v & 0xFF);
            pcm[2 * i + 1] = (byte) ((v >> 8) & 0xFF);
        }
        String text;
        synchronized (WhisperNative.class) {
            text = shared.recognize(pcm);
        }
        detectedLanguage = "en";
        return text;
    }

    /** The language of the last processed utterance; the recognizer's models are English. */
    public String getDetectedLanguage() {
        return detectedLanguage;
    }

    public void free() {
        initialized = false;
    }
}
