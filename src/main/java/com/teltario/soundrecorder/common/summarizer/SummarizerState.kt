package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Summary

/**
 * 摘要
 */
sealed class SummarizerState {

    /**
     * 沒有下載LLM
     */
    data object LlmNotDownloaded : SummarizerState()

    /**
     * LLM下載中
     */
    data class LlmDownloading(val progress: Float?) : SummarizerState()

    /**
     * 準備就緒
     */
    data object Ready : SummarizerState()

    /**
     * 摘要中
     */
    data class Summarizing(
        val recording: Recording,
        val summary: Summary,
        val progress: Progress,
    ) : SummarizerState()

    /**
     * 未知狀態
     */
    data object Unknown : SummarizerState()
}
