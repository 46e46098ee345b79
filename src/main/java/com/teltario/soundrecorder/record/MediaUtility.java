/*
 * Decides whether the device's AAC encoder can reach 192 kbps, the rate the high-quality setting
 * uses. It does so by reading the encoder's maximum bit rate through reflection on a hidden
 * platform class.
 */
package com.teltario.soundrecorder.record;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;

import com.teltario.soundrecorder.utils.common.AsusLog;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;

public class MediaUtility {
    private final static String TAG = "MediaUtility";

    @SuppressLint("PrivateApi")
    private static int getAudioEncoderCapability() {
        try {
            ClassLoader cl = AsusMediaRecorder.class.getClassLoader();
            Class clz = Objects.requireNonNull(cl).loadClass("android.media.EncoderCapabilities");
            List encoders = (List) clz.getMethod("getAudioEncoders").invoke(clz);
            for (Object recorder : encoders) {
                int cid = recorder.getClass().getDeclaredField("mCodec").getInt(recorder);
                if (cid == MediaRecorder.AudioEncoder.AAC) {
                    return recorder.getClass().getDeclaredField("mMaxBitRate").getInt(recorder);
                }
            }
        } catch (NoSuchMethodException | NoSuchFieldException | ClassNotFoundException
                | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        AsusLog.e(TAG, "cannot find the field name with mMaxBitRate");
        return -1;
    }

    /**
     * A lookup failure returns -1, so this reports false when the capability cannot be read.
     */
    public static boolean isAACHighSupported() {
        int maxBitRate = getAudioEncoderCapability();
        AsusLog.d(TAG, "maxBitRate in Capability: " + maxBitRate + ", Intend bitRate: " + 192000);
        return maxBitRate >= 192000;
    }
}
