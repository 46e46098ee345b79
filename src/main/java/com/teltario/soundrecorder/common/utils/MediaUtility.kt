/*
 * Reads, by reflection on the platform's EncoderCapabilities class, the maximum bit rate the
 * device reports for AAC, and turns it into a cached flag for whether 192000 bit/s recording is
 * supported.
 */
package com.teltario.soundrecorder.common.utils

import android.media.MediaRecorder

/**
 * Utility for media codec capability
 *
 */
object MediaUtility {
    private const val TAG = "MediaUtility"
    private const val BIT_RATE = 192000

    /**
     * Scans the reported audio encoders for the entry whose codec id equals the AAC constant and
     * returns its maximum bit rate; it stays -1 when no entry matches or any reflective step
     * throws.
     */
    private val audioEncoderCapability: Int by lazy {
        var result = -1
        try {
            val audioEncoderCapabilities =
                MediaUtility::class.java.classLoader?.loadClass("android.media.EncoderCapabilities")
            val method = audioEncoderCapabilities!!.getMethod("getAudioEncoders")
            val list = method.invoke(audioEncoderCapabilities) as List<Any>
            for (item in list) {
                val str: String
                val codecField = item.javaClass.getDeclaredField("mCodec")
                str = codecField.getInt(item).toString()
                if (str == MediaRecorder.AudioEncoder.AAC.toString()) {
                    val bitRateField = item.javaClass.getDeclaredField("mMaxBitRate")
                    result = bitRateField.getInt(item)
                    AsusLog.i(TAG, "getAudioEncoders: $result")
                    return@lazy result
                }
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "getAudioEncoders failed: " + e.message)
        }
        AsusLog.e(TAG, "cannot find the field name with mMaxBitRate.")
        return@lazy result
    }

    /**
     * Evaluated once per process; a failed lookup (-1) or a reported 128000 gives false, while
     * 192000 or more gives true.
     */
    val isAACHighSupported: Boolean by lazy {
        val maxBitRate = audioEncoderCapability
        AsusLog.d(
            TAG,
            "maxBitRate in Capability: $maxBitRate, Intend bitRate: $BIT_RATE"
        )
        maxBitRate >= BIT_RATE
    }
}
