/*
 * Models the recorder's lifecycle as a sealed set of states. Idle carries nothing, Preparing holds
 * the params, and Recording and Paused also hold the repository Recording. recordParams and
 * recording expose those fields without casting and return null for states that lack them.
 */
package com.teltario.soundrecorder.common.recorder

sealed class RecorderState {

    data object Idle : RecorderState()

    data class Preparing(
        val params: RecordParams,
    ) : RecorderState()

    /**
     * The fully qualified type avoids a clash with this nested class's own name.
     */
    data class Recording(
        val params: RecordParams,
        val rec: com.teltario.soundrecorder.repository.Recording,
    ) : RecorderState()

    data class Paused(
        val params: RecordParams,
        val rec: com.teltario.soundrecorder.repository.Recording,
    ) : RecorderState()

    val recordParams: RecordParams?
        get() = when (this) {
            is Preparing -> params
            is Recording -> params
            is Paused -> params
            else -> null
        }

    val recording: com.teltario.soundrecorder.repository.Recording?
        get() = when (this) {
            is Recording -> rec
            is Paused -> rec
            else -> null
        }

}
