// Stand-in for the vendor's DNN voice-activity detector (libdnnvad_jni.so, a vendor library that
// cannot be had). Only the members the app calls, including the private init(ByteBuffer, int,
// Bundle) and the field mVadModelBuffer that the app reaches by reflection. Voice activity is
// computed from the signal: the RMS energy of each 10 ms frame against an adaptive noise floor,
// with the hangover and the end-of-command threshold counted in 10 ms frames as the vendor's
// tuning values are. The model file is only read into the buffer.
package com.qualcomm.qti.vad;

import android.os.Bundle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DNNVAD {
    private static final int FRAME = 160;
    private static final double MIN_SPEECH_RMS = 300.0;

    private ByteBuffer mVadModelBuffer;
    private boolean initialized = false;

    private int lenHangover = 100;
    private int cmdEndThreshold = 30;

    private double noiseFloor = -1;
    private int hangoverLeft = 0;
    private int silentFrames = 0;
    private boolean speechSeen = false;
    private final short[] frame = new short[FRAME];
    private int frameFill = 0;

    public static class ProcessResult {
        private final boolean success;
        private final boolean speechDetected;
        private final boolean cmdEndDetected;

        ProcessResult(boolean success, boolean speechDetected, boolean cmdEndDetected) {
            this.success = success;
            this.speechDetected = speechDetected;
            this.cmdEndDetected = cmdEndDetected;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isSpeechDetected() {
            return speechDetected;
        }

        public boolean isCmdEndDetected() {
            return cmdEndDetected;
        }
    }

    /** The first argument is the vendor SDK's configuration object; this stand-in needs none. */
    public DNNVAD(Object config, String modelPath) {
        try {
            mVadModelBuffer = ByteBuffer.wrap(Files.readAllBytes(Paths.get(modelPath)));
        } catch (IOException | RuntimeException e) {
            mVadModelBuffer = ByteBuffer.allocate(0);
        }
    }

    public int initVAD() {
        return init(mVadModelBuffer, mVadModelBuffer.capacity(), null);
    }

    private int init(ByteBuffer modelBuffer, int size, Bundle params) {
        if (modelBuffer == null) {
            return -1;
        }
        if (params != null) {
            lenHangover = params.getInt("VAD.nnvad_len_hangover", lenHangover);
            cmdEndThreshold = params.getInt("VAD.cmd_end_detection_threshold", cmdEndThreshold);
        }
        initialized = true;
        resetVAD();
        return 0;
    }

    public void deinitVAD() {
        initialized = false;
    }

    public void resetVAD() {
        hangoverLeft = 0;
        silentFrames = 0;
        speechSeen = false;
        frameFill = 0;
    }

    /** Reads the samples written into the buffer (position 0 up to its position). */
    public ProcessResult processVAD(ShortBuffer buffer) {
        if (!initialized || buffer == null) {
            return new ProcessResult(false, false, false);
        }
        int count = buffer.position() > 0 ? buffer.position() : buffer.remaining();
        boolean cmdEnd = false;
        for (int i = 0; i < count; i++) {
            frame[frameFill++] = buffer.get(i);
            if (frameFill == FRAME) {
                frameFill = 0;
                cmdEnd |= processFrame();
            }
        }
        return new ProcessResult(true, hangoverLeft > 0, cmdEnd);
    }

    private boolean processFrame() {
        double sum = 0;
        for (short s : frame) sum += (double) s * s;
        double rms = Math.sqrt(sum / FRAME);
        if (noiseFloor < 0) noiseFloor = rms;
        boolean voiced = rms > Math.max(MIN_SPEECH_RMS, noiseFloor * 4);
        // The floor follows quiet frames quickly and loud ones slowly.
        noiseFloor = rms < noiseFloor ? 0.8 * noiseFloor + 0.2 * rms : 0.999 * noiseFloor + 0.001 * rms;
        if (voiced) {
            hangoverLeft = lenHangover;
            silentFrames = 0;
            speechSeen = true;
            return false;
        }
        if (hangoverLeft > 0) hangoverLeft--;
        silentFrames++;
        return speechSeen && silentFrames == cmdEndThreshold;
    }
}
