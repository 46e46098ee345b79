/*
 * Downmixes interleaved PCM to mono and lowers its rate by taking input frames at a fixed step and
 * averaging their channels. One output array is reused while the output size stays the same; mono
 * input already at the target rate is returned unchanged.
 */
package com.teltario.soundrecorder.common.transcriptor

class DownSampler(private val targetSampleRate: Int = 16000) {

    private var output: ShortArray? = null

    fun resample(input: ShortArray, inputSampleRate: Int, inputChannelCount: Int): ShortArray {
        if (inputChannelCount == 1 && inputSampleRate == targetSampleRate) {
            return input
        }
        val factor = inputSampleRate.toFloat() * inputChannelCount / targetSampleRate

        val bufferSize = (input.size / factor).toInt()

        var output = this.output
        if (output?.size != bufferSize) {
            output = null
        }
        if (output == null) {
            output = ShortArray(bufferSize)
            this.output = output
        }

        for (i in output.indices) {
            // For 48000 Hz stereo, factor is 6, so 960 input shorts give 160 outputs, and output i
            // averages the left and right samples at index 6i.
            val index = ((i * factor).toInt() / inputChannelCount) * inputChannelCount
            var sum = 0
            for (j in 0 until inputChannelCount) {
                sum += input[index + j]
            }
            output[i] = (sum / inputChannelCount).toShort()
        }

        return output
    }
}
