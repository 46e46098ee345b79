/*
 * Routes the user's AI service choice to one summarization path: summarize online, download the
 * local model, offer a language download, or summarize on the device.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.utils.AiServiceConfig

class AiServiceConfigHandler(
    private val activity: SummaryActivity,
    private val format: Int,
    private val llm: ModelState,
    private val originalLanguage: String
) : (AiServiceConfig) -> Unit {
    override fun invoke(config: AiServiceConfig) {
        // The order of these checks matters. An online config skips both the model check and the
        // language check. The language prompt appears only once the model is ready.
        when {
            config.isOnline() -> activity.viewModel.summarize(true, format)
            !llm.isReady -> activity.viewModel.downloadLlm()
            !activity.viewModel.mlKitLanguages.value.isLanguageAvailable(originalLanguage) -> activity.showLanguageDownloadDialog(
                DownloadLanguageAction(activity, originalLanguage)
            )

            else -> activity.viewModel.summarize(false, format)
        }
    }
}
