/*
 * Lazily created singleton returning 48000 Hz when AsusCommon.isHighSamplingRateSupported() is
 * true and 44100 Hz otherwise; the check runs on every getSamplingRate call.
 */
package com.teltario.soundrecorder.utils.common;

public final class SamplingRateConfig {
    private static SamplingRateConfig instance = null;
    private int standardSamplingRate = 44100;
    private int highSamplingRate = 48000;

    public static SamplingRateConfig getInstance() {
        if (instance == null) {
            instance = new SamplingRateConfig();
        }
        return instance;
    }
    
    public final int getSamplingRate() {
        return AsusCommon.isHighSamplingRateSupported() ? highSamplingRate : standardSamplingRate;
    }
}
