/*
 * Shared constants for encoder bitrates in bits per second and sample rate.
 */
package com.teltario.soundrecorder.common.recorder

object RecorderRate {

    const val BITRATE_AAC_HIGH = 192000

    const val BITRATE_3GPP = 96000

    const val SAMPLING_RATE_48K = 48000

}
