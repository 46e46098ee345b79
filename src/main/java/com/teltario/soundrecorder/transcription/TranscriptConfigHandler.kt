/*
 * Handles the service choice made before transcribing. Two checks can stop the flow, and the
 * language picker opens only when neither fires. Online use is refused for recordings over the
 * duration limit, with a dialog naming the quota. Offline use is refused while the Whisper model
 * is not ready, and its download is started instead.
 */
package com.teltario.soundrecorder.transcription

import androidx.appcompat.app.AlertDialog

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.repository.Recording

class TranscriptConfigHandler(
    private val fragment: TranscriptFileFragment,
    private val rec: Recording,
) : (AiServiceConfig) -> Unit {

    override fun invoke(config: AiServiceConfig) {
        val quotaIsExceeded = if (config.isOnline) {
            val context = fragment.requireContext()
            // recordings longer than two hours exceed the cloud service quota
            if (rec.duration > 7200000) {
                AlertDialog.Builder(context).setTitle(
                    context.getString(
                        R.string.ai_cloud_service_quota_exceeded,
                        context.getString(R.string.ai_cloud_service_quota)
                    )
                ).setMessage(
                    context.getString(
                        R.string.ai_cloud_service_quota_exceeded_content,
                        context.getString(R.string.ai_cloud_service_quota),
                        context.getString(R.string.privacy_protection_service)
                    )
                ).setPositiveButton(
                    android.R.string.ok
                ) { _, _ -> }.show()
                true
            } else {
                false
            }
        } else {
            false
        }
        // Online choices skip this check, so the Whisper model is never downloaded for them.
        val offlineWhisperNotReady = if (!config.isOnline && !fragment.transcriptViewModel.whisperModelState.value.isReady) {
            fragment.transcriptViewModel.downloadWhisper()
            true
        } else {
            false
        }

        // Within this handler a refused choice ends here; the picker gets a LanguageSelectHandler
        // carrying this config so the online flag reaches the transcribe call.
        if (!quotaIsExceeded && !offlineWhisperNotReady) {
            LanguageSelectDialog.show(
                fragment.requireContext(),
                LanguageSelectHandler(fragment, rec, config)
            )
        }
    }
}
