/*
 * Acts as a function value taking an AiServiceConfig that restarts transcription of one recording.
 * For online configs it first rejects recordings over the cloud limit with an information dialog.
 * Otherwise it asks for a language, then, in a coroutine tied to the fragment's view lifecycle,
 * deletes the recording's transcript, speaker ids and summary in turn before asking the fragment's
 * view model to transcribe again and logging an analytics event.
 */
package com.teltario.soundrecorder.transcription

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.SpeakerIdRepository
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.TranscriptRepository
import kotlinx.coroutines.launch

/**
 * Represents the callback that will be called
 * when the transcribe mode (online / offline) or the language was specified.
 */
internal class ReTranscribeLanguageCallback(
    private val fragment: TranscriptFileFragment,
    private val rec: Recording,
) : (AiServiceConfig) -> Unit {
    override fun invoke(config: AiServiceConfig) {
        // check if the rec exceed the 120 min limitation with online mode (Server APIs)
        if (config.isOnline()) {
            val context = fragment.requireContext()
            // Duration is in milliseconds: 7,200,000 / 60,000 = 120 minutes, so a 121-minute
            // recording is stopped here, while an exactly 120-minute one passes.
            if (rec.duration > 7_200_000) {
                AlertDialog.Builder(context)
                    .setTitle(
                        context.getString(
                            R.string.ai_cloud_service_quota_exceeded,
                            context.getString(R.string.ai_cloud_service_quota)
                        )
                    )
                    .setMessage(
                        context.getString(
                            R.string.ai_cloud_service_quota_exceeded_content,
                            context.getString(R.string.ai_cloud_service_quota),
                            context.getString(R.string.privacy_protection_service)
                        )
                    )
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .show()
                // Returning here skips the language dialog, so nothing is deleted and no
                // transcription starts; offline configs never reach this check.
                return
            }
        }

        // 1. make sure the language the user selected.
        LanguageSelectDialog.show(fragment.requireContext()) { language ->
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                // 2. delete the previous transcript
                TranscriptRepository.deleteByRecordingId(rec.id)
                // The deletions are awaited one after another and all finish before
                // startTranscribe; if the view lifecycle ends midway, the coroutine is cancelled
                // and the later steps do not run.
                SpeakerIdRepository.deleteSpeakerIdsByRecordingId(rec.id)
                SummaryRepository.deleteByRecordingId(rec.id)

                // 3. proceed the transcribe process
                fragment.transcriptViewModel.startTranscribe(rec, language, config.isOnline())

                // The event is sent only after startTranscribe returns, and records the chosen
                // language by its name.
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_RE_TRANSCRIBE)
                    .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
                    .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
                    .putString(Fb.Label.LANGUAGE, language.name)
                    .send()
            }
        }
    }
}
