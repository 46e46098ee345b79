/*
 * Three states of a model, downloading with optional progress, not downloaded, or downloaded, with
 * helpers testing which one holds.
 */
package com.teltario.soundrecorder.common.model_downloader

sealed class ModelState {
    data class Downloading(val progress: Float?) : ModelState()
    data object NotDownloaded : ModelState()
    data object Downloaded : ModelState()

    fun isDownloading(): Boolean = this is Downloading

    val isReady: Boolean
        get() = this is Downloaded

    fun isNotDownloaded(): Boolean = this is NotDownloaded
}
