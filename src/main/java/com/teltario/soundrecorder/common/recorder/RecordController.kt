/*
 * Runs one recording session for the owning service, from setup through pause, resume and stop to
 * saving or discarding the file. start checks permissions and consent, creates the target uri and
 * builds an XxxRecorder; recorder callbacks and transcription-service connects are each launched
 * onto a one-at-a-time coroutine scope and handed to separate handler objects. pause, resume and
 * stopInternal move the state between Recording, Paused and Idle, and stopInternal emits one
 * RecordingResult per finished session. The state, tags, progress and waveform flows live in
 * StateRepository and are read by other code. Two polling loops read recorder progress and
 * amplitude to feed the progress flow, the notification and the waveform bins.
 */
package com.teltario.soundrecorder.common.recorder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.IBinder
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.SoundRecorderService
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.notification.RecorderNotification
import com.teltario.soundrecorder.common.permission.Cta
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.tools.Resampler
import com.teltario.soundrecorder.common.tools.ShortStream
import com.teltario.soundrecorder.common.transcriptor.TranscriptorService
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.readAudioDurationMs
import com.teltario.soundrecorder.common.utils.renameMediaTo
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.common.waveform.WaveformFile
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.voip.VoipInfo
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class RecordController constructor(
    internal val service: SoundRecorderService,
) {
    companion object {
        private const val TAG = "RecordController"
    }

    /**
     * recorder, recording and uri are internal so the handler objects can use them;
     * releaseAndReset sets all three back to null.
     */
    internal var recorder: XxxRecorder? = null
    internal var recording: Recording? = null
    internal var uri: Uri? = null

    /**
     * limitedParallelism(1) runs coroutines in this context one at a time, though a coroutine
     * suspended at delay or emit lets another run. The SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private val singleThreadContext = Dispatchers.Default.limitedParallelism(1) + SupervisorJob()
    private val recorderScope = CoroutineScope(singleThreadContext)

    private val recorderNotification = RecorderNotification(service)
    var notificationClickListener: ((RecorderNotification.ClickAction) -> Unit)?
        get() = recorderNotification.listener
        set(value) {
            recorderNotification.listener = value
        }

    /**
     * The last whole second posted to the notification, so the 16 ms progress loop re-posts it
     * only when the second changes.
     */
    private var notificationSec = 0

    /**
     * Guarded by synchronized on itself, because the waveform loop and releaseAndReset both touch
     * it; observers only get copies through _waveBins.
     */
    private val internalWaveBins = mutableListOf<WaveBin>()
    // These state flows are data holders, thread-safe for read/write.
    private val _recordingResult = StateRepository.getMutableEventFlow(Events.RecorderServiceResult)
    internal val _recorderState = StateRepository.getMutableStateFlow(States.RecorderServiceState)
    private val _tags = StateRepository.getMutableStateFlow(States.RecorderServiceTags)
    private val _progressMillis = StateRepository.getMutableStateFlow(States.RecorderServiceProgressMillis)
    private val _waveBins = StateRepository.getMutableStateFlow(States.RecorderServiceWaveBins)

    internal val state: RecorderState
        get() = _recorderState.value

    /**
     * Each callback launches its handler on recorderScope rather than running it on the caller's
     * thread, so handlers run one at a time. onInfo ignores every code except the max-duration
     * one.
     */
    private val recordingCallback = object: XxxRecorder.RecordingCallback {
        override fun onPrepareFinish(result: Boolean) {
            AsusLog.d(TAG, "RecordingCallback.onPrepareFinish(): $result")
            recorderScope.launch { RecordingCallbackOnPrepareFinish(result, this@RecordController)() }
        }

        override fun onError(recorderErrorCode: RecorderErrorCode) {
            AsusLog.d(TAG, "RecordingCallback.onError(): $recorderErrorCode")
            recorderScope.launch { RecordingCallbackOnError(this@RecordController, recorderErrorCode)() }
        }

        override fun onInfo(what: Int) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                AsusLog.d(TAG, "RecordingCallback.onInfo(): MEDIA_RECORDER_INFO_MAX_DURATION_REACHED")
                recorderScope.launch { RecordingCallbackOnInfo(this@RecordController)() }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Realtime Transcription (record data listener)

    private var transcriptorService: TranscriptorService? = null
    /**
     * On connect the bound service is stored and TranscriptorConnectionHandler runs on
     * recorderScope; a disconnect only drops the reference.
     */
    private val transcriptorServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
            AsusLog.d(TAG, "onServiceConnected(): iBinder = [$iBinder]")
            val service = (iBinder as TranscriptorService.TranscriptorBinder).getService()
            transcriptorService = service
            recorderScope.launch { TranscriptorConnectionHandler(this@RecordController, service)() }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            transcriptorService = null
        }
    }

    /**
     * Receives resampled PCM from RecordDataListener; stopInternal closes it, and so does the
     * listener at the online one-hour limit.
     */
    internal var shortStream = ShortStream()

    private val resampler = Resampler()

    fun showVoipSavedNotification() {
        recorderNotification.showVoipSavedNotification()
    }

    /**
     * Built only when transcribeParams is non-null. isOnline is read once at construction, when
     * start has already set Preparing with the params.
     */
    private inner class RecordDataListener(
    ): XxxRecorder.DataListener {
        private val isOnline = state.recordParams?.transcribeParams?.online == true
        private var isFinished = false

        private var is10MinutesLeftShown = false

        private var totalSize = 0

        override fun onData(data: ShortArray, size: Int) {
            if (isFinished) {
                return
            }

            // If the recorder, its sample rate or its channel count is null, the chunk is dropped.
            // The buffer is copied only when size is smaller than it, so the resampler never sees
            // stale samples past size.
            val sourceData = recorder?.sampleRate?.let { sampleRate ->
                val channelCount = recorder?.channelCount ?: return@let null
                val truncatedData = if (size == data.size) {
                    data
                } else {
                    data.copyOf(size)
                }
                resampler.resample(
                    truncatedData,
                    sampleRate,
                    channelCount
                )
            }

            if (sourceData != null) {
                totalSize += sourceData.size
                shortStream.write(sourceData)

                if (isOnline) {
                    // totalSize counts resampled samples, and the thresholds assume 32000 of them
                    // per second: 50*60*32000 = 96,000,000 for the ten-minutes-left toast,
                    // 60*60*32000 = 115,200,000 for one hour. Both fit in an Int.
                    if (!is10MinutesLeftShown && totalSize >= 50*60*32000) {
                        is10MinutesLeftShown = true
                        val message = service.getString(
                            R.string.time_left_toast,
                            service.getString(R.string.ten_minutes),
                            service.getString(R.string.speech_to_text),
                        )
                        service.toast(message)
                    }
                    // Setting isFinished makes later onData calls return at once, so nothing more
                    // is written to the closed stream.
                    if (!isFinished && totalSize >= 60*60*32000) {
                        isFinished = true
                        shortStream.close()
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Internal functions

    internal fun updateProgress() {
        // A new call cancels the previous loop. The do-while publishes at least once, so a call
        // made after pause or stop still posts the final position before exiting. Example: 2,999
        // ms gives second 2 and 3,000 ms gives 3, which re-posts the notification.
        updateProgressJob?.cancel()
        updateProgressJob = recorderScope.launch {
            do {
                val millis = progressMillisecond()
                val sec = (millis / 1000).toInt()

                _progressMillis.value = millis

                if (sec != notificationSec) {
                    notificationSec = sec
                    recorderNotification.showRecordNotificationByState(state, notificationSec)
                }
                delay(16)
            } while (state is RecorderState.Recording)
        }
    }

    /**
     * stop runs first, while the context and scope can still run its work; only then are both
     * cancelled.
     */
    suspend fun release() {
        AsusLog.d(TAG, "release()")
        stop()
        recorderNotification.release()
        singleThreadContext.cancel()
        recorderScope.cancel()
    }

    /**
     * The notification shows progress in whole seconds, e.g. 65,400 ms shows as 65.
     */
    internal suspend fun setStateAndUpdateNotification(state: RecorderState) {
        _recorderState.value = state
        recorderNotification.showRecordNotificationByState(state, _progressMillis.value.toInt() / 1000)
    }

    /**
     * Turns the parameter off, ends the waveform loop, releases the recorder and clears every
     * per-session field before publishing Idle and empty tags and bins.
     */
    private suspend fun releaseAndReset() {
        setNREnable(false)
        recordWaveformJob?.cancel()
        recorder?.release()
        recorder = null
        uri = null
        recording = null
        synchronized(internalWaveBins) {
            internalWaveBins.clear()
        }
        setStateAndUpdateNotification(RecorderState.Idle)
        _tags.value = emptyList()
        _waveBins.value = emptyList()
    }

    private var recordWaveformJob: Job? = null
    /**
     * Returns early if a loop is already active, so resume cannot start a second one.
     */
    internal fun startWaveformRecording() {
        if (recordWaveformJob?.isActive == true) {
            return
        }

        recordWaveformJob = recorderScope.launch {
            // Waits the progress modulo 200 before the first sample, e.g. 130 ms at a progress of
            // 1,130 ms.
            delay(progressMillisecond() % 200)

            while (true) {
                var y = recorder?.amplitude()?.toDouble() ?: continue
                // An empirical curve mapping the recorder amplitude to the displayed waveform height
                val offset = 1.0
                // With offset 1 this is sqrt(2.5 - (y - 1.5)²) - 0.5, mapping 0 to 0, 0.5 to about
                // 0.72 and 1 to 1, so low amplitudes are raised.
                y = sqrt(0.5*0.5 + (offset + 0.5).pow(2.0) - (y - offset - 0.5).pow(2.0)) - 0.5
                if (y < 0.1) {
                    // Below 0.1 the height is pulled further down: 0.1 stays 0.1, 0.05 becomes
                    // about 0.013 and 0 stays 0.
                    y = 0.1 - sqrt(0.1*0.1 - y*y)
                }
                y.let {
                    val time = progressMillisecond()
                    synchronized(internalWaveBins) {
                        // Filling waveforms between last bin and now
                        while ((internalWaveBins.size + 1) * 1000 / 5 < time) {
                            internalWaveBins.add(WaveBin(0.0f, internalWaveBins.size * 1000L / 5))
                        }

                        // A sample whose 200 ms slot has not started yet, such as a second sample
                        // within one slot, is dropped.
                        if (internalWaveBins.size * 1000 / 5 <= time) {
                            internalWaveBins.add(WaveBin(it.toFloat(), internalWaveBins.size * 1000L / 5))
                            _waveBins.value = internalWaveBins.toList()
                        }
                    }
                }

                delay(200)
            }
        }
    }

    /**
     * Handle of the loop started by updateProgress, kept so the next call can cancel it.
     */
    private var updateProgressJob: Job? = null
    /**
     * Clearing the field lets startWaveformRecording pass its isActive check on resume.
     */
    private fun pauseWaveformRecording() {
        recordWaveformJob?.cancel()
        recordWaveformJob = null
    }

    /**
     * Writes SOUNDRECORDER_OPEN_NR as 1 or 0 through AudioManager.setParameters. If that throws,
     * it writes 0 once more, outside the try.
     */
    private fun setNREnable(enable: Boolean) {
        val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        try {
            val param = "SOUNDRECORDER_OPEN_NR=${if (enable) 1 else 0}"
            audioManager?.setParameters(param)
            AsusLog.i(TAG, "setNREnable(): $param")
        } catch (e: Exception) {
            AsusLog.i(TAG, "setNREnable(): Error.", e)
            audioManager?.setParameters("SOUNDRECORDER_OPEN_NR=0")
            AsusLog.i(TAG, "setNREnable(): SOUNDRECORDER_OPEN_NR=0")
        }
    }

    /**
     * recordParams are read before releaseAndReset, because the Idle state it sets carries none.
     * No Error result is emitted when there were no params.
     */
    internal suspend fun startFailAndReset(errorCode: RecorderErrorCode) {
        AsusLog.i(TAG, "startFailAndReset(): errorCode = [$errorCode]")
        val recordParams = state.recordParams

        transcriptorService = null
        Utils.tryUnbindService(service, transcriptorServiceConnection)
        deleteFile()
        releaseAndReset()

        val result = recordParams?.let { RecordingResult.Error(it, null, errorCode) } ?: return
        _recordingResult.emit(result)
    }

    /**
     * Only acts from Idle, inside singleThreadContext. The transcription service is bound before
     * the checks, so each failure path goes through startFailAndReset, which unbinds it. start
     * itself never sets Recording and leaves the state at Preparing when it succeeds.
     */
    suspend fun start(recordParams: RecordParams) {
        AsusLog.i(TAG, "start(): recordParams = [$recordParams], state = [${state}], recorder = [$recorder]")

        withContext(singleThreadContext) {
            if (state != RecorderState.Idle) {
                AsusLog.d(TAG, "start(): state = [$state], skip.")
                return@withContext
            }

            if (recordParams.transcribeParams != null) {
                service.bindService(
                    Intent(service, TranscriptorService::class.java),
                    transcriptorServiceConnection,
                    Context.BIND_AUTO_CREATE
                )
            }

            setStateAndUpdateNotification(RecorderState.Preparing(recordParams))

            // The call type picks both the consent item and the permission group; phone call is
            // tested before VoIP.
            val (consent, permission) = when {
                recordParams.isPhoneCall -> Cta.PHONE_RECORDING to PermissionGroup.PHONE_RECORDING
                recordParams.isVoipCall -> Cta.VOIP_RECORDING to PermissionGroup.VOIP_RECORDING
                else -> Cta.GENERAL_RECORDING to PermissionGroup.GENERAL_RECORDING
            }

            // Permission
            if (!PermissionManager.hasEssentialPermissions(service, permission)
                || (SkuUtils.isCNDevice && consent.isAllow(service) != true)
                ) {
                startFailAndReset(RecorderErrorCode.NO_PERMISSION)
                return@withContext
            }

            // uri is stored even when null, so later cleanup sees the same value.
            val recordUri = RecordFileHelper.createRecordUri(service, recordParams)
            uri = recordUri
            if (recordUri == null) {
                AsusLog.i(TAG, "start(): RecordItem.createFile failed.")
                startFailAndReset(RecorderErrorCode.INTERNAL_ERROR)
                return@withContext
            }

            // Setup recorder
            try {
                setNREnable(true)
                recorder = XxxRecorder(
                    recordParams,
                    service,
                    recordUri,
                    recordingCallback,
                    if (recordParams.transcribeParams != null) RecordDataListener() else null,
                )
                recorder?.prepare()

                AsusLog.i(TAG, "start(): Initialize recorder done.")
            } catch (e: Exception) {
                AsusLog.e(TAG, "start(): Initialize recorder failed.", e)
                // Cancellation is rethrown so a cancelled caller is not reported as a failed
                // recording.
                if (e is CancellationException) {
                    throw e
                }
                startFailAndReset(
                    when {
                        // An exception whose message mentions setMaxFileSize is reported as
                        // STORAGE_FULL_ERROR; every other one is INTERNAL_ERROR.
                        e.message?.contains("setMaxFileSize") == true -> RecorderErrorCode.STORAGE_FULL_ERROR
                        else -> RecorderErrorCode.INTERNAL_ERROR
                    }
                )
                return@withContext
            }
        }
    }

    suspend fun pause() {
        // The state snapshot is taken before entering the context, and the Paused state is built
        // from that snapshot's params and recording.
        val state = state
        if (state !is RecorderState.Recording) {
            AsusLog.w(TAG, "pause(): state = [$state], skip.")
            return
        }

        AsusLog.d(TAG, "pause()")
        withContext(singleThreadContext) {
            try {
                recorder?.pause()
                pauseWaveformRecording()
                setStateAndUpdateNotification(RecorderState.Paused(state.params, state.recording!!))
                // With the state now Paused, the progress loop runs once to publish the paused
                // position and then stops.
                updateProgress()
            } catch (e: Exception) {
                AsusLog.e(TAG, "pause() failed.", e)
            }
        }
    }

    suspend fun resume() {
        val state = state
        if (state !is RecorderState.Paused) {
            AsusLog.w(TAG, "resume(): state = [$state], skip.")
            return
        }

        AsusLog.d(TAG, "resume()")
        withContext(singleThreadContext) {
            try {
                recorder?.resume()
                // The waveform loop restarts before the state becomes Recording; the progress loop
                // then keeps running while Recording holds.
                startWaveformRecording()
                setStateAndUpdateNotification(RecorderState.Recording(state.params, state.recording!!))
                updateProgress()
            } catch (e: Exception) {
                AsusLog.i(TAG, "resume(): Fail to resume recorder.", e)
            }
        }
    }

    suspend fun cancel() {
        stopInternal(isCanceled = true)
    }

    suspend fun stop() {
        stopInternal()
    }

    internal suspend fun stopInternal(
        isTimesUp: Boolean = false,
        isCanceled: Boolean = false,
        errorCode: RecorderErrorCode? = null,
    ) {
        AsusLog.i(TAG, "stopInternal(): isTimesUp = [$isTimesUp], isCanceled = [$isCanceled], errorCode = [$errorCode]")

        // Closed before entering the context, so the transcription stream ends even when the stop
        // is skipped for a wrong state. recordingId is read before the reset clears the state.
        shortStream.close()
        val recordingId = state.recording?.id

        withContext(singleThreadContext) {
            val state = _recorderState.value
            if ((state !is RecorderState.Recording && state !is RecorderState.Paused)) {
                AsusLog.w(TAG, "stop(): state = [$state], skip.")
                return@withContext
            }

            val recordParams = state.recordParams ?: return@withContext

            pauseWaveformRecording()

            // Stop and save file
            val result = try {
                recorder?.stop()
                // The result depends on the flags: a cancel yields Cancelled whatever the finisher
                // returns, a null recording yields Error with the given code or INTERNAL_ERROR,
                // and anything else yields Saved with isTimesUp.
                val recording = runBlocking { RecordingFinisher(isCanceled, this@RecordController)() }
                when {
                    isCanceled -> RecordingResult.Cancelled(recordParams)
                    recording == null -> RecordingResult.Error(
                        recordParams,
                        null,
                        errorCode ?: RecorderErrorCode.INTERNAL_ERROR
                    )
                    else -> RecordingResult.Saved(recordParams, recording, isTimesUp)
                }
            } catch (e: Exception) {
                AsusLog.e(TAG, "stop(): Fail to save file.", e)
                if (e is CancellationException) {
                    throw e
                }
                RecordingResult.Error(recordParams, null, errorCode ?: RecorderErrorCode.INTERNAL_ERROR)
            }

            // The reset comes before the emit, so observers that get the result already see Idle.
            releaseAndReset()
            // The recorder is now null, so progress reads 0; the loop publishes 0 once and exits
            // because the state is Idle.
            updateProgress()

            _recordingResult.emit(result)
        }

        // Streaming is cancelled only for a cancelled session with a known id; in every case the
        // service reference is dropped and unbound.
        transcriptorService?.run {
            if (isCanceled && recordingId != null) {
                transcriptorService?.cancelStreaming(recordingId)
            }
        }
        transcriptorService = null
        Utils.tryUnbindService(service, transcriptorServiceConnection)
    }

    /**
     * Returns null, leaving the file where it was, when params or recording are missing, the path
     * cannot be generated or the rename fails. A zero-length file is deleted first. On success the
     * repository, waveform file and analytics are all updated.
     */
    internal suspend fun saveFile(): Recording? {
        AsusLog.i(TAG, "saveFile()")

        val recordParams = state.recordParams ?: return null
        val recording = recording ?: return null

        AsusLog.i(TAG, "saveFile(): rename file")
        if (recording.file.length() == 0L) {
            AsusLog.w(TAG, "saveFile(): Rename file but file has zero length, delete.")
            deleteFile()
            return null
        }

        val targetPath = RecordFileHelper.generateValidFilepath(service, recordParams) ?: run {
            AsusLog.w(TAG, "saveFile(): Generate valid path failed.")
            return null
        }

        val targetFile = uri?.renameMediaTo(File(targetPath), false) ?: run {
            AsusLog.w(TAG, "saveFile(): Rename file failed.")
            return null
        }

        // The duration is 0 when it cannot be read from the file; the current tags are copied into
        // the new record.
        val newRecording = Recording(
            id = recording.id,
            path = targetFile.absolutePath,
            duration = targetFile.readAudioDurationMs() ?: 0,
            lastModified = targetFile.lastModified(),
        ).copyWithNewTagList(_tags.value)

        RecordingRepository.update(newRecording)

        AsusLog.d(TAG, "saveFile(): Recording = $newRecording")

        val waveformFile = WaveformFile(service, newRecording)
        waveformFile.writeWaveforms(_waveBins.value.map { it.amplitude }.toFloatArray())

        AsusLog.d(TAG, "saveFile(): Recording tags = ${newRecording.tag}")

        val firebaseEvent = when {
            recordParams.isPhoneCall -> Fb.Event.SAVE_PHONE_RECORD
            recordParams.isVoipCall -> Fb.Event.SAVE_VOIP_RECORD
            else -> Fb.Event.SAVE_GENERAL_RECORD
        }
        val tagCount = _tags.value.size
        // Buckets the tag count: 12 gives ">10", 7 gives ">5", 3 gives ">1", 1 gives "1" and 0
        // gives "0".
        val firebaseEventTagCount = when {
            tagCount > 10 -> ">10"
            tagCount > 5 -> ">5"
            tagCount > 1 -> ">1"
            tagCount == 1 -> "1"
            else -> "0"
        }

        // Falls back to recorder progress when the file duration is 0 or negative.
        val duration = newRecording.duration.toLong().takeIf { it > 0 } ?: progressMillisecond()

        FirebaseAnalyticManager.createEvent(firebaseEvent)
            .putDouble(Fb.Label.SAVE_SEC, max(duration / 1000.0, 0.0))
            .putString(Fb.Label.DURATION, FirebaseAnalyticManager.durationString(duration))
            .putString(Fb.Label.SAVE_QUALITY, recordParams.quality.firebaseDescription)
            .putString(Fb.Label.REALTIME_TRANSCRIBE, if (recordParams.transcribeParams != null) "yes" else "no")
            .putString(Fb.Label.SAVE_TAG_COUNT, firebaseEventTagCount)
            .also {
                // VoIP saves also report the auto-start setting and the app name.
                if (recordParams.isVoipCall) {
                    it.putString(
                        Fb.Label.VOIP_AUTO_RECORD,
                        if (getSetting(service, Settings.callRecordAutoStart).get()) "yes" else "no"
                    ).putString(Fb.Label.VOIP_APP, recordParams.voipInfo?.app?.name)
                }
            }
            .send()

        return newRecording
    }

    /**
     * The media entry behind uri is deleted even when no recording row exists; the repository row
     * is removed only when recording is set.
     */
    internal suspend fun deleteFile() {
        uri?.let { service.contentResolver.delete(it, null, null) }
        val recording = recording ?: return
        RecordingRepository.delete(listOf(recording.id))
    }

    /**
     * Reads 0 whenever there is no recorder, for example after releaseAndReset.
     */
    private fun progressMillisecond(): Long {
        return recorder?.progress() ?: 0
    }

    /**
     * Only the last tag is compared, so a new tag must come at least 1,000 ms after it and the
     * list stays ascending. Example: after 5,000, 5,600 and 4,000 are rejected and 6,000 is
     * accepted.
     */
    fun addTag(millisecond: Long): Boolean {
        val lastTagTime = _tags.value.lastOrNull()
        if (lastTagTime != null) {
             if (millisecond - lastTagTime < 1000) {
                 return false
             }
        }
        // A new list is assigned rather than changing the old one, so the state flow sees a
        // changed value.
        _tags.value = _tags.value.toMutableList().apply { add(millisecond) }.toList()
        return true
    }

    fun removeTag(millisecond: Long) {
        // Removes the first equal value; an absent value leaves the list unchanged but still
        // assigns a copy.
        _tags.value = _tags.value.toMutableList().apply { remove(millisecond) }.toList()
    }

    fun updateVoipInfo(voipInfo: VoipInfo) {
        AsusLog.i(TAG, "updateVoipInfo(): voipInfo = [$voipInfo], previous = [${state.recordParams?.voipInfo}]")
        // The new info goes to the current params only when it names the same app; the state flow
        // is not re-emitted here.
        if (state.recordParams?.voipInfo?.app == voipInfo.app) {
            state.recordParams?.voipCall(voipInfo)
        }
    }
}
