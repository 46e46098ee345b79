/*
 * Shares recordings either directly through the system chooser or through a bottom sheet that also
 * offers the transcript as text, alone or with a summary. Callers use the activity or fragment
 * entry points, which launch a coroutine that runs share. share sends the audio straight to the
 * chooser unless there is exactly one recording and it has a transcript; in that case it shows the
 * sheet built by newInstance. The sheet reads its recording from arguments, loads sentences and a
 * summary in the background, and shows the matching options. Each option opens a chooser,
 * dismisses the sheet and logs an analytics event; text is first written to a cache file exposed
 * through FileProvider.
 */
package com.teltario.soundrecorder.common.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.getAudioUri
import com.teltario.soundrecorder.common.utils.mimeType
import com.teltario.soundrecorder.databinding.FragBottomSheetShareBinding
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.toText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File
import kotlinx.coroutines.launch

internal class ShareBottomSheet : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView; being lateinit, reading it before then throws.
     */
    internal lateinit var binding: FragBottomSheetShareBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragBottomSheetShareBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a recording argument the method returns before any label, listener or loading
        // coroutine is set up, so the sheet shows its layout defaults and taps do nothing.
        val recording = arguments?.getSerializable(ARG_RECORDING, Recording::class.java)
            ?: return
        val startupFrom = arguments?.getString(ARG_STARTUP_FROM)

        // These locals are captured by the loading coroutine, which writes them, and by the click
        // listeners, which read them later.
        var sentences: List<Sentence>? = null
        var summary: Summary? = null
        // Sentences and summary stay null until this coroutine finishes. A tap before then does
        // nothing for either transcript option.
        viewLifecycleOwner.lifecycleScope.launch {
            // Only summaries with a null progress are candidates, and the recording's first
            // transcript sets the language to match.
            val summaries = SummaryRepository.queryByRecordingId(recording.id)
                .filter { it.progress == null }
            val transcript = TranscriptRepository.queryTranscriptsByRecordingId(recording.id)
                .firstOrNull()
            sentences = transcript?.let { TranscriptRepository.querySentencesByTranscriptId(it.id) }
            val targetLanguage = transcript?.language
            // Picks a summary in order: the transcript's language, then "unspecified", then any.
            // For example, with transcript language "en" and summaries in "fr" and "unspecified",
            // the "unspecified" one wins; with only "fr", that one is used.
            summary = summaries.find { it.language == targetLanguage }
                ?: summaries.find { it.language == "unspecified" }
                ?: summaries.firstOrNull()
            // Show the "share transcript and summary" option if there is both transcript and summary
            binding.tvTranscriptAndSummary.visibility =
                if (sentences.isNullOrEmpty() || summary == null) View.GONE else View.VISIBLE
            // Until this line runs, both transcript options keep the visibility the layout gives
            // them.
            binding.tvTranscript.visibility = if (sentences.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        val audioExtension = recording.file.extension
        // For a file "memo.m4a" the label becomes the share-audio string followed by " (.m4a)".
        binding.tvAudio.text = getString(R.string.share_audio_file) + " (.${audioExtension})"
        binding.tvTranscript.text = getString(R.string.share_transcription) + " (.txt)"
        binding.tvTranscriptAndSummary.text =
            getString(R.string.share_transcription_and_summary) + " (.txt)"

        // Needs only the recording, so this option works before the background load ends.
        binding.tvAudio.setOnClickListener {
            shareAudioFileThroughChooser(requireContext(), listOf(recording))
            dismiss()
            sendShareEventToAnalytics("audio", startupFrom)
        }

        binding.tvTranscript.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                // If sentences are not loaded or the transcript was missing, the coroutine ends
                // here, and the sheet stays open with no event sent.
                val textToShare = sentences?.toText() ?: return@launch
                // "memo.m4a" gives "memo.txt"; the same name is reused in the cache directory, so
                // a later share of that recording overwrites the file.
                val filename = recording.file.nameWithoutExtension + ".txt"
                shareTextFileThroughChooser(requireContext(), textToShare, filename)
                dismiss()
                sendShareEventToAnalytics("transcription", startupFrom)
            }
        }

        binding.tvTranscriptAndSummary.setOnClickListener {
            // Builds the summary text, four newlines, then the transcript; if either part is
            // missing the listener returns early and the sheet stays open.
            val textToShare =
                summary?.toReadableText()?.let { summaryToShare -> sentences?.toText()?.let { transcriptToShare -> "$summaryToShare\n\n\n\n$transcriptToShare" } }
                    ?: return@setOnClickListener
            val filename = recording.file.nameWithoutExtension + ".txt"
            shareTextFileThroughChooser(requireContext(), textToShare, filename)
            dismiss()
            sendShareEventToAnalytics("transcription_and_summary", startupFrom)
        }
    }

    companion object {
        const val TAG = "ShareBottomSheet"
        private const val ARG_RECORDING = "recording"
        private const val ARG_STARTUP_FROM = "startupFrom"

        fun AppCompatActivity.shareRecordings(
            recordings: List<Recording>,
            startupFrom: String? = null
        ) {
            // share suspends on repository queries, so it runs in the activity's lifecycle scope.
            lifecycleScope.launch {
                share(this@shareRecordings, supportFragmentManager, recordings, startupFrom)
            }
        }

        fun Fragment.shareRecordings(
            recordings: List<Recording>,
            startupFrom: String? = null,
        ) {
            // Uses the view lifecycle scope, so this must be called while the fragment has a view;
            // the sheet goes into the child fragment manager.
            viewLifecycleOwner.lifecycleScope.launch {
                share(requireContext(), childFragmentManager, recordings, startupFrom)
            }
        }

        // Callers name the activity or fragment first, as ShareBottomSheet.shareRecordings(owner, items); the
        // JVM names keep them apart from the extensions, which compile to the same signatures.
        @JvmName("shareRecordingsOfActivity")
        fun shareRecordings(activity: AppCompatActivity, items: List<Recording>, source: String? = null) =
            activity.shareRecordings(items, source)

        @JvmName("shareRecordingsOfFragment")
        fun shareRecordings(fragment: Fragment, items: List<Recording>, source: String? = null) =
            fragment.shareRecordings(items, source)

        private suspend fun share(
            context: Context,
            fragmentManager: FragmentManager,
            recordingList: List<Recording>,
            startupFrom: String?,
        ) {
            // An empty list is logged and nothing is shown.
            if (recordingList.isEmpty()) {
                AsusLog.e(TAG, "share(): recordings is empty.")
                return
            }

            // Two or more recordings always skip the sheet and share audio only.
            if (recordingList.size != 1) {
                shareAudioFileThroughChooser(context, recordingList)
                sendShareEventToAnalytics("audio", startupFrom)
                return
            }

            val recordingId = recordingList.first().id
            // The sheet opens only when the recording has at least one transcript; the sheet still
            // hides the transcript options if that transcript has no sentences.
            if (TranscriptRepository.queryTranscriptsByRecordingId(recordingId).isNotEmpty()) {
                newInstance(recordingList.first(), startupFrom).show(fragmentManager, TAG)
            } else {
                shareAudioFileThroughChooser(context, recordingList)
                sendShareEventToAnalytics("audio", startupFrom)
            }
        }

        fun newInstance(recording: Recording, startupFrom: String? = null): ShareBottomSheet {
            return ShareBottomSheet().apply {
                // The recording is stored as a Serializable in the arguments, and onViewCreated
                // reads it back under the same key.
                arguments = bundleOf(
                    ARG_RECORDING to recording,
                    ARG_STARTUP_FROM to startupFrom
                )
            }
        }

        private fun shareAudioFileThroughChooser(
            context: Context,
            recordingList: List<Recording>
        ): Boolean {
            if (recordingList.isEmpty()) {
                AsusLog.w(TAG, "showShareDialog(): empty recordingList.")
                return false
            }

            // Recordings with no audio URI are skipped: three recordings with one unresolved give
            // two URIs and a multiple-item send.
            val uriList: List<Uri> = recordingList.mapNotNull { it.file.getAudioUri() }
            if (uriList.isEmpty()) {
                AsusLog.w(TAG, "showShareDialog(): empty uriList.")
                return false
            }

            // The MIME type of the first recording's path is applied to every shared file.
            val mimeType = recordingList.first().path.mimeType()
            val intent = if (uriList.size == 1) {
                Intent(Intent.ACTION_SEND)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_STREAM, uriList[0])
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE)
                    .setType(mimeType)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uriList))
            }

            // A failure to start the chooser is logged, not thrown; the method still sends its
            // event and returns true.
            try {
                context.startActivity(
                    Intent.createChooser(
                        intent,
                        context.getString(R.string.share)
                    )
                )
            } catch (ex: Exception) {
                AsusLog.e(TAG, "showShareDialog(): share File fail.", ex)
            }
            // This event is separate from the one callers send through sendShareEventToAnalytics,
            // so each audio share records two SHARE events.
            FirebaseAnalyticManager.createEvent(Fb.Event.SHARE)
                .putLabel("audio")
                .send()
            return true
        }

        private fun shareTextFileThroughChooser(
            context: Context,
            text: String,
            filename: String,
        ): Boolean {
            val cacheFile = File(context.cacheDir, filename)
            // Charsets.UTF_16 writes a byte-order mark before the big-endian text.
            cacheFile.writeText(text, Charsets.UTF_16)
            // The authority must match a FileProvider the app declares under its package name,
            // with paths that cover the cache directory, or this call throws.
            val cacheFileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                cacheFile
            )
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, cacheFileUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                context.startActivity(
                    Intent.createChooser(
                        intent,
                        context.getString(R.string.share)
                    )
                )
            } catch (ex: Exception) {
                AsusLog.e(TAG, "shareTextThroughChooser(): share File fail.", ex)
            }
            // Returns true even when the chooser failed to start; no caller in this class reads
            // the result.
            return true
        }

        private fun sendShareEventToAnalytics(label: String, startupFrom: String? = null) {
            val event = FirebaseAnalyticManager.createEvent(Fb.Event.SHARE)
                .putString(Fb.Label.SHARE_TYPE, label)
            // STARTUP_FROM is added only when the caller gave one; the share type label is always
            // set.
            if (startupFrom != null) {
                event.putString(Fb.Label.STARTUP_FROM, startupFrom)
            }
            event.send()
        }
    }
}
