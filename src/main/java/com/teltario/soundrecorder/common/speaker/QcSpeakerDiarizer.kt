/*
 * Implements ISpeakerDiarizer on top of the SpeakerDiarization SDK. initializeModel creates the
 * SDK instance, registers an internal listener and initialises it with a model file. The model
 * comes either from the Downloads folder, when a developer setting is on, or from a raw resource
 * copied once into the cache. start hands the SDK an InputStream, and releaseModel tears
 * everything down. The internal listener joins each speech start with the next speech end into one
 * SpeakerId and forwards it, along with completion and errors, to the public listener.
 */
package com.teltario.soundrecorder.common.speaker

import android.os.Environment
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.SpeakerId
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.qualcomm.qti.voice.assist.speakerdiarization.sdk.Segment
import com.qualcomm.qti.voice.assist.speakerdiarization.sdk.SpeakerDiarization
import com.qualcomm.qti.voice.assist.speakerdiarization.sdk.SpeakerDiarizationListener
import java.io.File
import java.io.InputStream

class QcSpeakerDiarizer : ISpeakerDiarizer {
    override var listener: ISpeakerDiarizer.Listener? = null


    private var speakerDiarization: SpeakerDiarization? = null

    /**
     * Holds the open segment between a start and an end callback; null means no segment is open.
     */
    private var pendingSpeakerId: SpeakerId? = null

    private val speakerDiarizerListener = object : SpeakerDiarizationListener {
        override fun onSpeakerSpeechStart(speakerId: Int, timestamp: Long) {
            // A later start replaces any open segment, so only the latest start is paired with the
            // next end.
            pendingSpeakerId = SpeakerId(
                recordingId = -1L,
                speaker = speakerId.toString(),
                startTime = timestamp.toInt(),
                endTime = -1
            )
        }

        override fun onSpeakerSpeechEnd(speakerId: Int, timestamp: Long) {
            // An end with no open segment is dropped, and the speaker ids are not compared;
            // start(2, 1500) then end(2, 4200) reports speaker "2" from 1500 to 4200.
            pendingSpeakerId?.let {
                val updated = it.copy(endTime = timestamp.toInt())
                listener?.onSpeakerIdentifyResult(updated)
            }
            pendingSpeakerId = null
        }

        override fun onSegmentUpdate(segmentList: MutableList<Segment>?) {}

        override fun onFinished() {
            listener?.onFinished()
        }

        override fun onError(errorCode: Int, message: String?) {
            // A null SDK message becomes an empty string because Listener.onError takes a non-null
            // String.
            listener?.onError(errorCode, message ?: "")
        }
    }

    override fun start(shortArrayFetcher: () -> ShortArray?) {
        super.start(shortArrayFetcher)
    }

    private fun getContext() = App.appContext

    override fun initializeModel() {
        AsusLog.d(TAG, "initializeModel()")
        // If newInstance returns null, speakerDiarization stays null, and the later init and start
        // calls are skipped by the safe calls.
        speakerDiarization = SpeakerDiarization.newInstance()?.also {
            it.registerListener(speakerDiarizerListener)
        }

        val modelFilePath = when {
            // When this developer setting is on, the model is read from the public Downloads
            // folder instead of the bundled resource.
            getContext().getSetting(Settings.DevUseSpeakerIdInDownload).get() -> {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath +
                    "/combined_output.eai"
            }

            else -> {
                try {
                    val cacheFile = File(getContext().cacheDir, MODEL_NAME)
                    val modelFile = copyRawToCache(R.raw.combined_output, cacheFile)
                    modelFile.absolutePath
                } catch (e: Exception) {
                    // A copy failure is rethrown unchecked, so initializeModel fails instead of
                    // calling init without a model path.
                    throw RuntimeException("Failed to copy model to cache", e)
                }
            }
        }

        AsusLog.d(TAG, "initializeModel(): modelPath=$modelFilePath")
        speakerDiarization?.init(modelFilePath)
    }

    override fun releaseModel() {
        AsusLog.d(TAG, "releaseModel()")
        speakerDiarization?.deInit()
        speakerDiarization?.registerListener(null)
        speakerDiarization = null
        // Clearing this keeps a half-open segment from being paired with an end from a later
        // session.
        pendingSpeakerId = null
    }

    override fun start(inputStream: InputStream) {
        speakerDiarization?.start(inputStream)
    }

    private fun copyRawToCache(rawResId: Int, cacheFile: File): File {
        // An existing cache file is reused as it is, so the copy runs only while the cache lacks
        // the file.
        if (cacheFile.exists()) {
            AsusLog.d(TAG, "copyRawToCache(): $cacheFile already exists")
            return cacheFile
        }

        // Writing to a .tmp file and then renaming means cacheFile appears only after a full copy,
        // so an interrupted copy never passes the exists check above.
        val tmpFile = File(cacheFile.parentFile, cacheFile.name + ".tmp")
        getContext().resources.openRawResource(rawResId).use { input ->
            tmpFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        // A failed rename throws IllegalStateException, which initializeModel rethrows as a
        // RuntimeException.
        check(tmpFile.renameTo(cacheFile)) { "Failed to move $tmpFile to $cacheFile" }

        return cacheFile
    }

    companion object {
        private const val TAG = "QcSpeakerDiarizer"

        private const val MODEL_NAME = "combined_output.eai"
    }
}
