/*
 * Converts blocks of interleaved 16-bit PCM to mono at the target sample rate. When the rates
 * already match, it only downmixes, either keeping the left channel or averaging channels.
 * Otherwise it maps each output sample to a position in the input and sums window-weighted input
 * samples from there, reading positions before the block from a cache of the previous block's
 * tail. The window, that cache and the output array persist between calls, so one instance should
 * process one stream, with calls made in order. A returned array may be overwritten by the next
 * call that needs the same output size.
 */
package com.teltario.soundrecorder.common.tools

import com.teltario.soundrecorder.common.utils.AsusLog

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class Resampler(private val targetSampleRate: Int = 16000,
                private val useLeftChannelOnly: Boolean = false) {

    companion object {
        private const val TAG = "Resampler"
        /**
         * Number of series terms summed by calculateI0.
         */
        private const val I0_MAX_ITERATION = 50
    }

    /**
     * With size 1, kaiserWindow returns [1.0] and normalizing leaves it unchanged, so each output
     * sample is one input sample (or one averaged frame) and kaiserBeta has no effect.
     */
    private val kaiserWindowSize = 1
    private val kaiserBeta = 4.0
    private var window: DoubleArray? = null
    /**
     * Holds the last kaiserWindowSize shorts of the previous input block; it is created
     * zero-filled on the first resampling call.
     */
    private var cachedInput: ShortArray? = null
    private var output: ShortArray? = null

    /**
     * Sums 50 series terms starting from 1.0; for x = 0 every term is 0, so the result is exactly
     * 1.0.
     */
    private fun calculateI0(x: Double): Double {
        var result = 1.0
        var fact = 1.0
        var term = 1.0
        for (n in 1..I0_MAX_ITERATION) {
            fact *= n
            term = term * (x / 2).pow(n) / fact.pow(2)
            result += term
        }
        return result
    }

    // Coefficients of the Kaiser window
    private fun kaiserWindow(beta: Double, size: Int): DoubleArray {
        if (size == 1) {
            return doubleArrayOf(1.0)
        }
        val w = DoubleArray(size)
        val dividend = calculateI0(beta)
        for (i in 0 until size) {
            // Maps index i onto the range -1..1, e.g. size 5 gives -1, -0.5, 0, 0.5, 1; at both
            // ends sqrt(0) = 0, so those weights are 1 / I0(beta).
            val x = 2 * i / (size - 1.0) - 1
            val quotient = calculateI0(beta * sqrt(1 - x * x)) / dividend
            w[i] = quotient
        }
        return w
    }

    // Will calculate normalized value(summation of coefficients of Kaiser window is 1)
    private fun normalize(input: DoubleArray): DoubleArray {
        val output = DoubleArray(input.size)
        val sum = input.sum()
        for (i in input.indices) {
            output[i] = input[i] / sum
        }
        return output
    }

    // Convert the input short array coming from input recording to 1 channel and receiving the target sample rate
    fun resample(input: ShortArray, inputSampleRate: Int, inputChannelCount: Int): ShortArray {
        // Reuses the cached output array when the requested size matches; otherwise it allocates a
        // new array and caches that for later calls.
        val allocateOutputSize = fun(size: Int) : ShortArray {
            return if (output?.size == size) {
                output!!
            } else {
                val newOutput = ShortArray(size)
                output = newOutput
                newOutput
            }
        }

        if (inputSampleRate == targetSampleRate) {
            if (inputChannelCount== 1) {
                // Mono input at the target rate is returned as the caller's own array, not a copy,
                // and the cached output is left untouched.
                return input
            } else if (inputChannelCount == 2) {
                val outputSize = input.size / 2
                val newOutput = allocateOutputSize(outputSize)
                if (useLeftChannelOnly) {
                    for (i in newOutput.indices) {
                        val inputIndex = i * 2
                        newOutput[i] = input[inputIndex]
                    }
                } else {
                    for (i in newOutput.indices) {
                        val inputIndex = i * 2
                        // The sum is done in Int, so it cannot overflow a short; Int division
                        // truncates toward zero, e.g. 100 and 201 give 150.
                        newOutput[i] = ((input[inputIndex] + input[inputIndex + 1]) / 2).toShort()
                    }
                }
                return newOutput
            } else {
                // A trailing partial frame is dropped: 10 shorts with 3 channels give 3 output
                // samples.
                val outputSize = input.size / inputChannelCount
                val averagingWindow = fun(size: Int) : ShortArray {
                    val outputInner = allocateOutputSize(size)
                    for (i in outputInner.indices) {
                        var sum = 0
                        for (j in 0 until inputChannelCount) {
                            val inputIndex = i * inputChannelCount + j
                            sum += input[inputIndex]
                        }
                        outputInner[i] = (sum / inputChannelCount).toShort()
                    }
                    return outputInner
                }
                val newOutput = averagingWindow(outputSize)
                return newOutput
            }
        } else {
            // The ratio counts interleaved input shorts per output sample, e.g. 48000 Hz stereo to
            // 16000 Hz gives 6.0, so 960 input shorts yield 160 output samples.
            val ratio = (inputSampleRate.toFloat() * inputChannelCount) / targetSampleRate.toFloat()
            val newOutputSize = (input.size / ratio).toInt()

            if (this.window == null) {
                this.window = normalize(
                        kaiserWindow(
                                kaiserBeta,
                                kaiserWindowSize
                        )
                )
            }
            val window = this.window!!
            val newOutput = allocateOutputSize(newOutputSize)
            val cachedInput = this.cachedInput ?: ShortArray(kaiserWindowSize) {0}.also { newCachedInput ->
                this.cachedInput = newCachedInput
                AsusLog.i(TAG, "convert(): windowSize = $kaiserWindowSize, input.size = ${input.size}, " +
                        "output.size = ${newOutput.size}, inputChannelCount = $inputChannelCount, ratio = $ratio" +
                        ", cachedInput.size = $kaiserWindowSize")
            }

            for (index in newOutput.indices) {

                // Rounds the scaled position, steps back by the window size, then truncates to a
                // multiple of the channel count. For mono at ratio 3.0, index 0 gives -1, which
                // reads the previous block's last sample, and index 1 gives 2. For stereo, index 0
                // gives (0 - 1) / 2 * 2 = 0, because Int division truncates toward zero.
                val inputIndex = ((index * ratio).roundToInt() - kaiserWindowSize) / inputChannelCount * inputChannelCount
                var outputValue = 0.0
                for (i in window.indices) {

                    val calculateOutputValue = fun(): Double {
                        when (inputChannelCount) {
                            1 -> {
                                val tempInputIndex = inputIndex + i
                                val inputValue =
                                        if (tempInputIndex < 0) {
                                            // Negative positions count back from the end of the
                                            // cache, so -1 is the last sample saved from the
                                            // previous block.
                                            cachedInput[kaiserWindowSize + tempInputIndex].toInt()
                                        } else if (tempInputIndex < input.size) {
                                            input[tempInputIndex].toInt()
                                        } else {
                                            // Positions past the end of the block contribute 0.
                                            0
                                        }
                                return window[i] * inputValue
                            }

                            2 -> {
                                val tempInputIndex = inputIndex + i * inputChannelCount
                                val inputValue =
                                        if (useLeftChannelOnly) {
                                            if (tempInputIndex < 0) {
                                                window[i] * cachedInput[kaiserWindowSize + tempInputIndex]
                                            } else if (tempInputIndex < input.size) {
                                                window[i] * input[tempInputIndex]
                                            } else {
                                                0.0
                                            }
                                        } else {
                                            if (tempInputIndex < 0) {
                                                window[i] * (cachedInput[kaiserWindowSize + tempInputIndex] + cachedInput[kaiserWindowSize + tempInputIndex + 1]) / 2
                                            } else if (tempInputIndex < input.size) {
                                                // For stereo this averages the left and right
                                                // samples of the frame before weighting, unless
                                                // useLeftChannelOnly keeps only the left one.
                                                window[i] * (input[tempInputIndex] + input[tempInputIndex + 1]) / 2
                                            } else {
                                                0.0
                                            }
                                        }
                                return inputValue
                            }

                            else -> {
                                val tempInputIndex = inputIndex + i * inputChannelCount
                                // For three or more channels, each frame is summed and divided by
                                // the channel count; a frame outside both the cache and the input
                                // adds 0.
                                var inputValueSum = 0
                                if (tempInputIndex < 0) {
                                    for (j in 0 until inputChannelCount) {
                                        inputValueSum += cachedInput[kaiserWindowSize + tempInputIndex + j]
                                    }
                                } else if (tempInputIndex < input.size) {
                                    for (j in 0 until inputChannelCount) {
                                        inputValueSum += input[tempInputIndex + j]
                                    }
                                }
                                return window[i] * inputValueSum / inputChannelCount.toDouble()
                            }
                        }
                    }

                    val outputInside = calculateOutputValue()
                    outputValue += outputInside
                }
                // The weighted sum is rounded to the nearest integer before it is stored as a
                // short.
                newOutput[index] = outputValue.roundToInt().toShort()
            }
            // Saves the tail of this block for the next call; an input shorter than the cache
            // leaves the cache unchanged.
            if (input.size >= cachedInput.size) {
                val startIndex = input.size - cachedInput.size
                val endIndex = input.size
                input.copyInto(cachedInput, 0, startIndex, endIndex)
            }
            return newOutput
        }
    }
}
