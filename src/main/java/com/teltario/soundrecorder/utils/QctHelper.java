/*
 * Holds a fixed table of device-name prefixes, each with a channel count and an ordered list of
 * key=value audio parameter strings, and picks the entry for the running device by matching
 * Build.DEVICE against those prefixes. Support is worked out once and cached in a three-state int,
 * so later checks skip the stream scan.
 */
package com.teltario.soundrecorder.utils;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Per-device audio parameters used for the QCT recording enhancement.
 */
public class QctHelper {
    /**
     * Order matters because getQctAudioParameters takes the first entry whose prefix starts
     * Build.DEVICE, so a shorter prefix placed earlier would shadow a longer one. Each entry keeps
     * its parameter strings in the order they were added.
     */
    private static final List<QctParameters> QCT_PARAMETERS = Arrays.asList(
            new QctParameters("ASUS_I007", 4)
                    .addParameter("hdr_record_on=false")
                    .addParameter("3daudio_record_on=false")
                    .addParameter("3daudio_wnr_on=false")
                    .addParameter("3daudio_focus_on=false")
                    .addParameter("hdr_record_on=true")
                    .addParameter("orientation=landscape")
                    .addParameter("inverted=false")
                    .addParameter("facing=front"),
            new QctParameters("ASUS_AI2201", 2)
                    .addParameter("hdr_record_on=true")
                    .addParameter("hdr_audio_channel_count=4")
                    .addParameter("hdr_audio_sampling_rate=48000"),
            new QctParameters("ASUS_AI2202", 2)
                    .addParameter("hdr_record_on=true")
                    .addParameter("hdr_audio_channel_count=4")
                    .addParameter("hdr_audio_sampling_rate=48000")
    );

    /**
     * Cached result: -1 means not yet checked, 1 means supported, 0 means not supported.
     */
    private static int mIsSupport = -1;

    public static boolean isSupportQctEnhancement() {
        if (mIsSupport == -1) {
            mIsSupport = getQctAudioParameters() != null ? 1 : 0;
        }
        return mIsSupport == 1;
    }

    /**
     * Returns the first matching entry, or null when no prefix matches. For example, a device
     * named ASUS_AI2202 gets the third entry, which has 2 channels.
     */
    public static QctParameters getQctAudioParameters() {
        return QCT_PARAMETERS.stream()
                .filter(parameterEntry -> Build.DEVICE.startsWith(parameterEntry.devicePrefix))
                .findFirst()
                .orElse(null);
    }

    public static boolean isPicasso() {
        return Build.DEVICE.startsWith("ASUS_I007");
    }

    public static class QctParameters {
        public final String devicePrefix;
        public final List<String> audioParameters = new ArrayList<>();
        public final int channels;

        public QctParameters(String devicePrefix, int channels) {
            this.devicePrefix = devicePrefix;
            this.channels = channels;
        }

        /**
         * Returns this so the table entries can be built with chained calls.
         */
        public QctParameters addParameter(String cmd) {
            this.audioParameters.add(cmd);
            return this;
        }
    }
}
