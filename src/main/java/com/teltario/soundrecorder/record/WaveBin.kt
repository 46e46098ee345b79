/*
 * One waveform sample, pairing an amplitude with a progress position.
 */
package com.teltario.soundrecorder.record

data class WaveBin(val amplitude: Float, val progress: Long) {
}
