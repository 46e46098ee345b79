/*
 * Pairs one waveform amplitude sample with its progress position.
 */
package com.teltario.soundrecorder.common.recorder

data class WaveBin(val amplitude: Float, val progress: Long)
