/*
 * Holds recording settings for each device, matched by prefix against Build.DEVICE. Each
 * QctParameters entry pairs a device prefix with an input channel count and an ordered list of
 * key=value audio parameter strings, built by chaining addParameter. getQctAudioParameters returns
 * the first matching entry, and isSupportQctEnhancement caches whether one exists.
 */
package com.teltario.soundrecorder.common.recorder;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QctHelper {
    public static final int QUALCOMM_BITRATE_AAC = 256000;
    public static final int QUALCOMM_SAMPLERATE_MULTI_CH = 48000;
    /**
     * Tri-state cache: -1 means not yet checked, 0 no matching entry, 1 a match exists.
     * Build.DEVICE does not change at run time, so one check is enough.
     */
    private static int mIsSupport = -1;

    public static class QctParameters {
        public QctParameters(final String devicePrefix,final int channels) {
            this.devicePrefix = devicePrefix;
            this.channels = channels;
        }
        public final String devicePrefix;
        public final int channels;
        public final List<String> audioParameters = new ArrayList<>();
        /**
         * Returns this so an entry can be built in one expression. The list keeps both order and
         * repeats, so the first entry holds hdr_record_on twice, false and then true.
         */
        public QctParameters addParameter(final String cmd) {
            audioParameters.add(cmd);
            return this;
        }
    }

    private static final List<QctParameters> QCT_PARAMETERS = Arrays.asList(
            //  DEVICE_ID   input channels  audio parameters
            // [ASUS_I007] : Picasso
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

    public static boolean isSupportQctEnhancement() {
        if (mIsSupport == -1) {
            if (getQctAudioParameters() == null) {
                mIsSupport = 0;
            } else {
                mIsSupport = 1;
            }
        }
        return (mIsSupport == 1);
    }

    /**
     * The first entry whose prefix Build.DEVICE starts with wins, so list order settles overlaps;
     * returns null when none matches.
     */
    public static QctParameters getQctAudioParameters() {
        return QCT_PARAMETERS.stream()
                .filter(qctParams -> Build.DEVICE.startsWith(qctParams.devicePrefix))
                .findFirst().orElse(null);
    }

    /**
     * Checks the same prefix as the first table entry.
     */
    public static boolean isPicasso() {
        return Build.DEVICE.startsWith("ASUS_I007");
    }
}
