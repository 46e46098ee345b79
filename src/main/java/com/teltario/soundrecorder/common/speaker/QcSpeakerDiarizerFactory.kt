/*
 * Function object that builds a fresh QcSpeakerDiarizer on each call.
 */
package com.teltario.soundrecorder.common.speaker

internal object QcSpeakerDiarizerFactory : () -> QcSpeakerDiarizer {
    override fun invoke(): QcSpeakerDiarizer = QcSpeakerDiarizer()
}
