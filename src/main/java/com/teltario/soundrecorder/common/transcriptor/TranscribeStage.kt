package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.tools.Progress

/**
 * sealed class, 用来描述语音转文字过程的各个进展阶段
 */
sealed class TranscribeStage {
    data object Pending : TranscribeStage() //排队中
    data object PreProcessing : TranscribeStage()
    data class Transcribing(val progress: Progress) : TranscribeStage()

    sealed class Realtime : TranscribeStage() {
        data object Local : Realtime()
        data object Online : Realtime()
    }

    sealed class Online : TranscribeStage() {
        /**
         * Extends Online, so an "is Online" check or a when over Online must also handle
         * Uploading.
         */
        data class Uploading(val progress: Progress) : Online()
        data object ServerProcessing : Online()
        data object ResultAnalyzing : Online()
        data object ResultDownloading : Online()
    }
}
