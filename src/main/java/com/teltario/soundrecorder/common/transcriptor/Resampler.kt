/*
 * Converts chunks of interleaved 16-bit samples to mono at targetSampleRate. When the rates are
 * equal it only averages the channels. Otherwise each output sample is a window-weighted read of
 * the frame at its scaled input position, averaged over channels. The window, the output buffer
 * and the previous chunk's tail are kept on the instance, so one instance serves one stream, with
 * calls made one at a time.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.utils.AsusLog
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class Resampler(private val targetSampleRate: Int = 16000) {
    /**
     * At size 1 the window is the single weight 1.0, so each output sample takes one frame with no
     * low-pass filtering.
     */
    private val kaiserWindowSize = 1
    private val kaiserBeta = 4.0
    private var window: DoubleArray? = null
    /**
     * Reused whenever the needed length matches, so a caller that keeps a result must copy it
     * before the next call.
     */
    private var output: ShortArray? = null
    /**
     * Holds the tail of the previous chunk, which is read when the first output of a chunk looks
     * back before index 0.
     */
    private var cachedInput: ShortArray? = null

    companion object {
        private const val TAG = "Resampler"
    }

    /**
     * Sums 1 plus 50 terms, each being the previous term times (x/2)^k over (k!)^2; kaiserWindow
     * never calls it at size 1.
     */
    private fun calculateI0(x: Double): Double {
        var sum = 1.0
        var k = 1
        var factorial = 1.0
        var term = 1.0
        while (k < 51) {
            factorial *= k
            term = term * (x / 2.0).pow(k) / factorial.pow(2)
            sum += term
            k++
        }

        return sum
    }

    private fun kaiserWindow(
        beta: Double,
        size: Int
    ): DoubleArray {
        if (size == 1) {
            return doubleArrayOf(1.0)
        }
        // t runs from -1 to 1, so the argument peaks at the center and falls to 0 at both ends.
        return DoubleArray(size) { n ->
            val t = 2.0 * n / (size - 1) - 1.0
            val argument = beta * sqrt(1 - t * t)
            calculateI0(argument) / calculateI0(beta)
        }
    }

    /**
     * Scales the weights so they sum to 1; a zero sum gives non-finite weights.
     */
    private fun normalize(input: DoubleArray) : DoubleArray {
        val wModified = DoubleArray(input.size)
        val sum = input.sum()
        for (i in input.indices) {
            wModified[i] = input[i] / sum
        }
        return wModified
    }

    fun resample(
        input: ShortArray,
        inputSampleRate: Int,
        inputChannelCount: Int
    ): ShortArray {
        if (inputSampleRate == targetSampleRate) {
            if (inputChannelCount == 1) {
                // Returns the caller's array itself, not a new one.
                return input
            } else if (inputChannelCount == 2) {
                // mix the two channels into one by averaging them
                val newLength = input.size / 2
                val output = output?.takeIf { it.size == newLength } ?: ShortArray(newLength).also { output = it }
                for (i in output.indices) {
                    // Adding two Shorts gives an Int, so the sum cannot overflow; the division
                    // truncates toward zero, e.g. (3 + -6) / 2 = -1.
                    output[i] = ((input[i * 2] + input[i * 2 + 1]) / 2).toShort()
                }
                return output
            } else {
                // average on all the channels
                val newLength = input.size / inputChannelCount
                val output = output?.takeIf { it.size == newLength } ?: ShortArray(newLength).also { output = it }
                for (i in output.indices) {
                    var sum = 0
                    for (j in 0 until inputChannelCount) {
                        sum += input[i * inputChannelCount + j]
                    }
                    val avg = (sum / inputChannelCount).toShort()
                    output[i] = avg
                }
                return output
            }
        }

        // number of input samples consumed per output sample
        val ratio = inputSampleRate.toFloat() * inputChannelCount / targetSampleRate.toFloat()

        // calc output sizes
        val newLength = (input.size / ratio).toInt()

        if (window == null) {
            window = normalize(kaiserWindow(kaiserBeta, kaiserWindowSize))
        }
        val window = window!!
        // For example, 44100 Hz mono gives a ratio of 2.75625, so 4410 input samples yield 1600
        // outputs.
        val output = output?.takeIf { it.size == newLength } ?: ShortArray(newLength).also { output = it }
        // Runs on the first resampling call only; the zeroed cache acts as silence before the
        // first chunk.
        if (cachedInput == null) {
            cachedInput = ShortArray(kaiserWindowSize)
            for (i in cachedInput!!.indices) {
                cachedInput!![i] = 0
            }
            AsusLog.i(TAG, "convert(): windowSize = $kaiserWindowSize, " +
                "input.size = ${input.size}, output.size = ${output.size}, " +
                "inputChannelCount = $inputChannelCount, ratio = $ratio, " +
                "cachedInput.size = ${cachedInput?.size}")
        }
        val cachedInput = cachedInput!!
        for (i in output.indices) {
            // Rounds the scaled position, backs up by the window size and truncates to a frame
            // start. In stereo at ratio 6, i = 1 gives (6 - 1) / 2 * 2 = 4. In mono, i = 0 gives
            // -1, which is read from the cache.
            val start = ((ratio * i).roundToInt() - kaiserWindowSize) / inputChannelCount * inputChannelCount
            var sum = 0.0
            for (j in window.indices) {
                // Each tap sums the channels of one frame, and indices past the end read as 0.
                val inputSample = when (inputChannelCount) {
                    1 -> {
                        val index = start + j
                        if (index < 0) {
                            cachedInput[index + kaiserWindowSize].toDouble()
                        } else if (index in 0..<input.size) {
                            input[index].toDouble()
                        } else {
                            0.0
                        }
                    }
                    2 -> {
                        val index = start + j * 2
                        if (index < 0) {
                            (cachedInput[index + kaiserWindowSize] +
                                cachedInput[index + kaiserWindowSize + 1]).toDouble()
                        } else if (index in 0..<input.size) {
                            (input[index] + input[index + 1]).toDouble()
                        } else {
                            0.0
                        }
                    }
                    else -> {
                        val index = start + j * inputChannelCount
                        if (index < 0) {
                            val list = mutableListOf<Short>()
                            for (k in 0 ..<inputChannelCount) {
                                list.add(cachedInput[index + kaiserWindowSize + k])
                            }
                            list.sumOf { it.toInt() }.toDouble()
                        } else if (index in 0..<input.size) {
                            val list = mutableListOf<Short>()
                            for (k in 0 ..<inputChannelCount) {
                                list.add(input[index + k])
                            }
                            list.sumOf { it.toInt() }.toDouble()
                        } else {
                            0.0
                        }
                    }
                }
                sum += window[j] * inputSample / inputChannelCount
            }
            // The weights sum to 1 over averaged Shorts, so the rounded value stays within Short
            // range.
            output[i] = sum.roundToInt().toShort()
        }

        // A chunk shorter than the window leaves the older tail in the cache.
        if (input.size >= kaiserWindowSize) {
            // save the last `kaiserWindowSize` samples to the cache,
            // basically copy `input[input.size - kaiserWindowSize: input.size]` to the cache
            input.copyInto(cachedInput, 0, input.size - kaiserWindowSize, input.size)
        }
        return output
    }
}
