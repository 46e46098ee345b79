/*
 * Plays one recording at a time through a single MediaPlayer and publishes its state, the current
 * recording and the progress in milliseconds to shared state flows, mirroring them in a playback
 * notification. Each public suspend call switches to one context whose coroutines never run in
 * parallel, and the player's callbacks launch onto that same context. prepare must run first:
 * resume, pause and seekTo do nothing until the prepared listener stores the player. Progress
 * comes from a smooth timer that is read every 16 ms while playing and reset to the player's real
 * position every 30 seconds.
 */
package com.teltario.soundrecorder.common.player

import android.app.Service
import android.media.MediaPlayer

import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.AsusBroadcastHelper
import com.teltario.soundrecorder.common.notification.PlayerNotification
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

class PlayerController(service: Service) {
    companion object {
        private const val TAG = "PlayerController"

        private const val TIME_CORRECTION_INTERVAL = 30000L
        /**
         * The first resync after a start or seek waits this long.
         */
        private const val TIME_CORRECTION_DELAY = 500L
    }

    private var mediaPlayer: MediaPlayer? = null
    private val smoothTimer = SmoothTimer()
    private val playerNotification = PlayerNotification(service)
    /**
     * This is the last whole second shown in the notification, so updateProgress can skip
     * rebuilding it when the second has not changed.
     */
    private var notificationSec = 0
    var notificationClickListener: ((PlayerNotification.ClickAction) -> Unit)?
        get() = playerNotification.listener
        set(value) {
            playerNotification.listener = value
        }

    /**
     * With limitedParallelism(1), the fields here are never touched by two coroutines at once.
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    private val singleThreadContext: CoroutineContext =
        Dispatchers.Default.limitedParallelism(1) + SupervisorJob()
    private val playerScope = CoroutineScope(singleThreadContext)
    private val _progressMillis = StateRepository.getMutableStateFlow<Int>(States.PlayerServiceProgressMillis)
    private val _recordingFlow = StateRepository.getMutableStateFlow<Recording?>(States.PlayerServiceItem)
    private val _playerStateFlow = StateRepository.getMutableStateFlow<PlayerState>(States.PlayerServiceState)

    private var updateProgressJob: Job? = null
    private var timeCorrectionJob: Job? = null

    /**
     * getDuration falls back to 0 when no recording is loaded.
     */
    fun isPlaying(): Boolean = _playerStateFlow.value == PlayerState.Playing
    fun getDuration(): Int = _recordingFlow.value?.duration ?: 0

    /**
     * This publishes the recording and replaces the repository observer; passing null only clears
     * it. While observing, a null emission means the row is gone, so playback is marked Finished
     * and stopped; any other emission for the id republishes the fresh copy.
     */
    private fun setRecording(recording: Recording?) {
        _recordingFlow.value = recording

        recordingObservingJob?.cancel()
        if (recording == null) return

        recordingObservingJob = playerScope.launch {
            RecordingRepository.queryFlowById(recording.id).collectLatest { latestRecording ->
                when {
                    latestRecording == null -> {
                        AsusLog.w(TAG, "Recording does not exist anymore, clear.")
                        setStateAndUpdateNotification(PlayerState.Finished)
                        setRecording(null)
                        stop()
                    }
                    latestRecording.id == recording.id -> {
                        AsusLog.d(TAG, "Recording updated: $latestRecording")
                        _recordingFlow.value = latestRecording
                    }
                }
            }
        }
    }

    private var recordingObservingJob: Job? = null

    /**
     * The notification takes whole seconds, so 12,345 ms shows as 12. The broadcast sends 1 only
     * for Playing and 0 for every other state.
     */
    private fun setStateAndUpdateNotification(state: PlayerState) {
        _playerStateFlow.value = state
        playerNotification.showPlayNotificationByState(
            _recordingFlow.value,
            state,
            _progressMillis.value / 1000
        )

        AsusBroadcastHelper.broadcastAudioWizard(App.appContext, if (state == PlayerState.Playing) 1 else 0)
    }

    /**
     * The earlier job is cancelled first so that only one correction loop exists. Because of
     * do-while, the loop resyncs once even when not playing, then repeats every 30 s while
     * Playing. An IllegalStateException from currentPosition is ignored so the loop keeps going.
     */
    private fun timeCorrection(isEnable: Boolean) {
        timeCorrectionJob?.cancel()
        if (!isEnable) return
        timeCorrectionJob = playerScope.launch {
            delay(TIME_CORRECTION_DELAY)
            do {
                try {
                    mediaPlayer?.let { smoothTimer.setTime(it.currentPosition.toLong()) }
                } catch (e: IllegalStateException) {
                    // no-op
                }
                delay(TIME_CORRECTION_INTERVAL)
            } while (isPlaying())
        }
    }

    /**
     * Finished publishes -1, which means nothing is loaded, and always rebuilds the notification
     * at second 0. For other states the rebuild is skipped within the same second: 12,900 ms with
     * notificationSec 12 returns early, while 13,016 ms moves it to 13 and refreshes.
     */
    private fun updateProgress() {
        val progressMillis: Int? = when (_playerStateFlow.value) {
            PlayerState.Playing, PlayerState.Paused -> smoothTimer.time().toInt()
            PlayerState.Preparing -> 0
            PlayerState.Finished -> null
        }
        _progressMillis.value = progressMillis ?: -1

        if (progressMillis != null && notificationSec == (progressMillis / 1000)) {
            return
        }
        notificationSec = progressMillis?.let { it / 1000 } ?: 0
        playerNotification.showPlayNotificationByState(
            _recordingFlow.value,
            _playerStateFlow.value,
            notificationSec
        )
    }

    private fun enableMonitoringProgress(isEnable: Boolean) {
        // A live loop is kept rather than restarted when enabling again.
        if (updateProgressJob?.isActive == true && isEnable) return
        updateProgressJob?.cancel()
        if (!isEnable) return

        updateProgressJob = playerScope.launch {
            while (true) {
                updateProgress()
                delay(16)
            }
        }
    }

    /**
     * The player is started before the state changes, so if start throws, the state, timer and
     * loops stay as they were.
     */
    suspend fun resume(): Unit = withContext(singleThreadContext){
        AsusLog.d(TAG, "resume()")
        val player = mediaPlayer ?: return@withContext
        try {
            player.start()
            setStateAndUpdateNotification(PlayerState.Playing)
            smoothTimer.start()
            timeCorrection(true)
            enableMonitoringProgress(true)
        } catch (e: IllegalStateException) {
            AsusLog.w(TAG, "resume() failed.", e)
        }
    }

    suspend fun pause(): Unit = withContext(singleThreadContext){
        AsusLog.d(TAG, "pause()")
        val player = mediaPlayer ?: return@withContext
        try {
            // Only a player that is actually playing is paused. The final updateProgress publishes
            // the paused position because the monitoring loop has just been stopped.
            if (player.isPlaying) {
                player.pause()
                setStateAndUpdateNotification(PlayerState.Paused)
                smoothTimer.pause()
                timeCorrection(false)
                enableMonitoringProgress(false)
                updateProgress()
            }
        } catch (e: IllegalStateException) {
            AsusLog.w(TAG, "pause() failed.", e)
        }
    }

    suspend fun stop(): Unit = withContext(singleThreadContext){
        AsusLog.d(TAG, "stop()")
        val player = mediaPlayer ?: return@withContext
        // mediaPlayer is cleared before teardown, so calls and callbacks that run later see no
        // player. updateProgress runs after the state becomes Finished and so publishes -1.
        smoothTimer.reset()
        try {
            mediaPlayer = null
            setStateAndUpdateNotification(PlayerState.Finished)
            setRecording(null)
            timeCorrection(false)
            enableMonitoringProgress(false)
            updateProgress()
            // The finally block makes release happen even when stop throws.
            try {
                player.stop()
            } finally {
                player.release()
            }
        } catch (e: IllegalStateException) {
            AsusLog.w(TAG, "stop() failed.", e)
        }
    }

    suspend fun prepare(recording: Recording, autoPlay: Boolean = false, seekTo: Int? = null): Unit = withContext(singleThreadContext)  {
        // A second prepare is ignored while one is in progress. The state stays Preparing until
        // the prepared listener runs.
        if (_playerStateFlow.value == PlayerState.Preparing) {
            AsusLog.w(TAG, "prepare(): player is preparing")
            return@withContext
        }

        mediaPlayer?.let {
            AsusLog.i(TAG, "prepare(): stop current player." )
            stop()
        }

        var newPlayer: MediaPlayer? = null
        try {
            setRecording(recording)
            // While preparing, the new recording is published with progress 0.
            setStateAndUpdateNotification(PlayerState.Preparing)
            updateProgress()

            AsusLog.i(TAG, "prepare(): init MediaPlayer..." )
            // newPlayer is kept outside the chain so the catch can release a player that failed
            // part-way.
            MediaPlayer().also { newPlayer = it }.apply {
                setDataSource(recording.path)
                setOnPreparedListener {
                    // Work from the callback is sent to playerScope so that it runs on the single
                    // context. The player becomes visible to resume, pause and seekTo only here.
                    playerScope.launch {
                        AsusLog.i(TAG, "prepare(): prepare finished." )
                        smoothTimer.reset()
                        mediaPlayer = it

                        setStateAndUpdateNotification(PlayerState.Paused)
                        if (seekTo != null) {
                            it.seekTo(seekTo)
                            // The timer jumps straight to the seek target before any autoplay
                            // starts, so progress begins there.
                            smoothTimer.setTimeNoSmooth(seekTo.toLong())
                        }

                        if (autoPlay) {
                            resume()
                        } else {
                            updateProgress()
                        }
                    }
                }
                setOnCompletionListener {
                    playerScope.launch {
                        AsusLog.i(TAG, "MediaPlayer completed." )
                        this@PlayerController.stop()
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, what, extra ->
                    playerScope.launch {
                        AsusLog.i(TAG, "MediaPlayer error - what: $what, extra: $extra" )
                        this@PlayerController.stop()
                    }
                    true
                }
            }.prepare()
        } catch (e: Exception) {
            newPlayer?.release()
            setRecording(null)
            setStateAndUpdateNotification(PlayerState.Finished)
            AsusLog.w(TAG, "prepare(): failed.", e)
            // Cleanup still runs on cancellation, but the CancellationException is rethrown so the
            // caller's cancellation propagates.
            if (e is CancellationException) throw e
        }
    }

    suspend fun seekTo(progress: Int): Unit = withContext(singleThreadContext) {
        AsusLog.d(TAG, "seekTo($progress)")
        val player = mediaPlayer ?: return@withContext
        try {
            player.seekTo(progress)
            smoothTimer.setTimeNoSmooth(progress.toLong())
            // This restarts correction even while paused; the do-while then resyncs once after 500
            // ms.
            timeCorrection(true)
            updateProgress()
        } catch (e: IllegalStateException) {
            AsusLog.w(TAG, "seekTo() failed.", e)
        }
    }

    fun release() {
        playerNotification.release()
        recordingObservingJob?.cancel()
        // Cancelling the context's job cancels every coroutine launched in playerScope, including
        // the progress and correction loops.
        singleThreadContext.cancel()
        playerScope.cancel()
    }
}
