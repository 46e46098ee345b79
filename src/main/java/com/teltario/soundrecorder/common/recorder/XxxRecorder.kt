/*
 * Records audio from a microphone or call source, encodes it to AAC or AMR-NB with MediaCodec, and
 * muxes the result into an MPEG-4 file opened from a content Uri. Callers run prepare() first to
 * build the audio source, encoder, gain control and muxer, then start(), which launches one
 * polling thread that reads, encodes and writes until the state leaves RECORDING. pause() and
 * resume() only flip the shared volatile state, so the loop ends and a later thread picks up on
 * the same encoder. Teardown happens in saveFile(), called either by stop() or by the polling
 * thread itself when the loop ends while still RECORDING.
 */
package com.teltario.soundrecorder.common.recorder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import com.teltario.soundrecorder.common.recorder.audiosource.CustomSource
import com.teltario.soundrecorder.common.recorder.audiosource.IAudioSource
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Each instance handles one recording into one Uri; saveFile() nulls the encoder and muxer, so it
 * cannot be restarted after stopping.
 */
class XxxRecorder(
    private val params: RecordParams,
    private val context: Context,
    private val uri: Uri,
    private val recordingCallback: RecordingCallback,
    private var dataListener: DataListener? = null,
) {
    interface RecordingCallback {
        fun onPrepareFinish(success: Boolean)
        fun onError(recorderErrorCode: RecorderErrorCode)
        /**
         * Receives a MediaRecorder info code; the polling loop sends
         * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED here.
         */
        fun onInfo(what: Int)
    }

    interface DataListener {
        /**
         * The array passed in is the polling thread's read buffer, which the next read overwrites;
         * only the first size shorts are valid.
         */
        fun onData(data: ShortArray, size: Int)
    }

    companion object {
        private const val TAG = "XxxRecorder"

        private const val CODEC_TIMEOUT = 500L // ms
        private const val NO_DATA_TIMEOUT = 3000L // ms
    }

    private enum class State {
        IDLE,
        PAUSED,
        RECORDING
    }

    // Setting is in hours, defaults to 6 hours.
    private val maxRecordingTimeMs =
        (context
            .getSetting(Settings.MaxRecordingTime)
            .get()
            .toIntOrNull() ?: 6) * 3600 * 1000

    /**
     * Written by the caller's thread and read by the polling thread on every loop pass, so both
     * threads see each other's changes.
     */
    @Volatile
    private var state = State.IDLE

    private var audioTrackId = -1
    private var audioSource: IAudioSource? = null

    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var parcelFileDescriptor: ParcelFileDescriptor? = null

    private var thread: Thread? = null
    /**
     * Counts interleaved 16-bit samples given to the encoder across all pause/resume cycles, so
     * timestamps and progress carry on after a resume.
     */
    private var totalShorts = 0L
    private var amplitude = 0f
    /**
     * Set to -1 after the first non-empty read, which turns off the no-data timeout check.
     */
    private var startRecordSystemTime = 0L

    private var automaticGainControl: AutomaticGainControl? = null

    val channelCount: Int? get() = audioSource?.channelCount

    val sampleRate: Int? get() = audioSource?.samplingRate

    /**
     * Converts interleaved shorts to milliseconds, e.g. 96,000 shorts at 2 channels and 48,000 Hz
     * gives 96,000*1000/2/48,000 = 1000 ms.
     */
    fun progress(): Long {
        val audioSource = audioSource ?: return 0L

        return (totalShorts * 1000) / audioSource.channelCount / audioSource.samplingRate
    }

    fun prepare() {
        // General recording is checked before the call types, and anything matching no branch
        // throws.
        val source =
            when {
                // AMR-NB encodes 8 kHz mono only.
                params.isGeneralRecording && params.quality == Quality.LOW_AMR -> {
                    CustomSource(params.generalSource ?: MediaRecorder.AudioSource.MIC, 1, samplingRate = 8_000)
                }
                params.isGeneralRecording -> {
                    CustomSource(params.generalSource ?: MediaRecorder.AudioSource.MIC, 2)
                }
                params.isPhoneCall -> {
                    CustomSource(
                        MediaRecorder.AudioSource.VOICE_CALL,
                        2,
                        combineStereo = true
                    )
                }
                params.isVoipCall -> {
                    CustomSource(
                        MediaRecorder.AudioSource.VOICE_CALL,
                        2,
                        combineStereo = true
                    )
                }
                else -> error("Unknown recording type: $params")
            }
        source.prepare { success -> recordingCallback.onPrepareFinish(success) }
        // Must be assigned before sampleRate and channelCount are read below, because both getters
        // read audioSource and are force-unwrapped.
        audioSource = source

        val mimeType =
            when {
                params.isGeneralRecording && params.quality == Quality.LOW_AMR ->
                    MediaFormat.MIMETYPE_AUDIO_AMR_NB
                else -> MediaFormat.MIMETYPE_AUDIO_AAC
            }
        // The maximum recording time from the setting is hours times 3600*1000, e.g. 6 gives
        // 21,600,000 ms; a non-numeric value falls back to 6.
        val mediaFormat =
            MediaFormat.createAudioFormat(
                mimeType,
                sampleRate!!,
                channelCount!!,
            )
        // VoIP is tested before phone call, so a params value with both flags set gets 128 kbps.
        when {
            params.isVoipCall -> {
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000)
            }
            params.isPhoneCall -> {
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000)
            }
            else -> {
                when (params.quality) {
                    Quality.HIGH_AAC -> {
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 192000)
                    }
                    Quality.LOW_AMR -> {
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12200)
                    }
                    else -> {
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000)
                    }
                }
            }
        }
        // 16384 bytes holds at most 8192 shorts; encode() splits larger chunks by each input
        // buffer's real capacity.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        if (mimeType == MediaFormat.MIMETYPE_AUDIO_AAC) {
            mediaFormat.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
            )
        }
        // configure() runs here, but the codec is only started by start().
        encoder = MediaCodec.createEncoderByType(mimeType)
        encoder?.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        if (params.isGeneralRecording) {
            try {
                if (AutomaticGainControl.isAvailable()) {
                    automaticGainControl =
                        AutomaticGainControl
                            .create(-1)
                            .apply {
                                enabled = true
                            }
                } else {
                    AsusLog.w(TAG, "prepare(): AutomaticGainControl is not available.")
                }
            } catch (e: Exception) {
                AsusLog.w(TAG, "prepare(): Unable to create AGC.", e)
            }
        }

        // If openFileDescriptor returns null, muxer stays null and every muxer call below is
        // skipped through the safe calls.
        parcelFileDescriptor =
            context.contentResolver.openFileDescriptor(uri, "w")?.also {
                muxer = MediaMuxer(it.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                AsusLog.d(TAG, "prepare: Muxer initialized.")
            }
    }

    fun start() {
        AsusLog.d(TAG, "start")
        // Inside apply, start() resolves to MediaCodec.start(); the polling thread begins only
        // when an encoder exists.
        encoder?.apply {
            start()
            startRecordingInternal()
        }
    }

    fun stop() {
        // Setting IDLE first makes the polling loop exit, so the join below can finish; the thread
        // then skips its own saveFile() because the state is no longer RECORDING.
        state = State.IDLE
        try {
            audioSource?.apply {
                stopRecording()
                release()
            }
        } catch (e: Exception) {
            AsusLog.w(TAG, "stop(): Unable to stop recording.", e)
        }
        // Waits at most 10 seconds; saveFile() runs afterwards either way.
        thread?.join(10000)
        thread = null
        automaticGainControl?.release()
        automaticGainControl = null
        saveFile()
    }

    fun pause() {
        when (state) {
            State.RECORDING -> {
                // Only the polling loop sees this change; it then stops the audio source but
                // leaves the encoder and muxer open for resume().
                state = State.PAUSED
            }
            else -> return
        }
    }

    fun resume() {
        when (state) {
            State.PAUSED -> {
                // Waits for the paused thread to finish, since startRecordingInternal() does
                // nothing while the old thread is still alive.
                thread?.join(10000)
                startRecordingInternal()
            }
            else -> return
        }
    }

    /**
     * Returns the peak since the previous call and resets it to 0, so each call reports only the
     * interval since the last one.
     */
    fun amplitude(): Float {
        val amplitude = amplitude
        this.amplitude = 0f
        return amplitude
    }

    fun release() {
        stop()
        dataListener = null
    }

    private fun startRecordingInternal() {
        // Prevents a second polling thread while one is still running.
        if (thread?.isAlive == true) {
            return
        }
        state = State.RECORDING

        thread =
            thread(name = "AsrPolling", priority = Process.THREAD_PRIORITY_URGENT_AUDIO) {
                var allZero = true
                var errorCode: RecorderErrorCode? = null
                try {
                    val audioSource = audioSource ?: return@thread
                    audioSource.startRecording()
                    // The buffer size is halved to get the length of the 16-bit sample array.
                    val length = audioSource.bufferSize / 2
                    val buffer = ShortArray(length)
                    // Counts interleaved shorts in half a second, e.g. 8000 Hz mono gives
                    // 8000*500*1/1000 = 4000.
                    val muteLength: Int =
                        if (params.isMuteFirst500ms) {
                            audioSource.samplingRate *
                                500 *
                                audioSource.channelCount /
                                1000
                        } else {
                            0
                        }

                    startRecordSystemTime = SystemClock.elapsedRealtime()
                    while (state == State.RECORDING) {
                        val readLength = audioSource.readData(buffer)
                        // Check if it's all zero.
                        if (allZero) {
                            // Once any non-zero sample is seen, the check is skipped on later
                            // reads.
                            allZero = (0 until length).all { buffer[it].toInt() == 0 }
                        }
                        if (totalShorts < muteLength) {
                            // Zeros only the part still inside the mute window, e.g. totalShorts
                            // 3000, muteLength 4000 and readLength 2048 clears the first 1000
                            // shorts.
                            buffer.fill(0, 0, max(0, kotlin.math.min(muteLength - totalShorts.toInt(), readLength)))
                        }
                        // Empty reads are treated as a stall only before the first real data
                        // arrives; the timeout is 3 seconds from the start of the thread.
                        if (readLength == 0) {
                            if (startRecordSystemTime != -1L &&
                                SystemClock.elapsedRealtime() - startRecordSystemTime > NO_DATA_TIMEOUT
                            ) {
                                AsusLog.w(
                                    TAG,
                                    "polling(): read data with length 0 and timeout, break."
                                )
                                break
                            }
                            Thread.sleep(10)
                        } else {
                            if (readLength < 0) {
                                AsusLog.w(
                                    TAG,
                                    "polling(): read data failed with error code=$readLength, break."
                                )
                                // -1234 is reported when the media projection is lost.
                                errorCode =
                                    if (readLength == -1234) {
                                        RecorderErrorCode.MEDIA_PROJECTION_LOST_ERROR
                                    } else {
                                        RecorderErrorCode.INTERNAL_ERROR
                                    }
                                break
                            }
                            startRecordSystemTime = -1L // Cancel timeout check.
                            // The peak is kept until amplitude() reads and resets it.
                            amplitude = max(amplitude, analyzeAmplitude(buffer))
                        }
                        // With readLength 0 the encode loop does not run, so nothing is queued.
                        encode(buffer, readLength)

                        // Once the limit is passed, this fires on every later loop pass until the
                        // caller stops recording.
                        if (progress() > maxRecordingTimeMs) {
                            recordingCallback.onInfo(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                        }

                        if (readLength > 0) {
                            dataListener?.onData(buffer, readLength)
                        }
                    }
                    // On pause the source is stopped, not released, so the next thread can call
                    // startRecording() on it again.
                    if (state == State.PAUSED) {
                        audioSource.stopRecording()
                    }
                } catch (e: Exception) {
                    AsusLog.w(TAG, "polling(): Something goes wrong.", e)
                    errorCode = RecorderErrorCode.INTERNAL_ERROR
                }
                if (allZero) {
                    AsusLog.e(TAG, "polling(): The recorded audio is silent.")
                }

                // Release AutomaticGainControl if there's one, unless the recording is only paused
                if (state != State.PAUSED) {
                    automaticGainControl?.enabled = false
                    automaticGainControl?.release()
                    automaticGainControl = null
                }

                // Still RECORDING here means the loop broke on a timeout, a read error or an
                // exception, so the thread closes the file itself.
                if (state == State.RECORDING) {
                    state = State.IDLE
                    saveFile()
                }
                errorCode?.let { recordingCallback.onError(it) }
                AsusLog.d(TAG, "polling(): done")
            }
    }

    /**
     * Encoder stop failures are logged, not thrown, so release still happens; the descriptor is
     * closed only after the muxer that writes to it is released.
     */
    private fun saveFile() {
        try {
            encoder?.stop()
        } catch (e: Exception) {
            AsusLog.w(TAG, "saveFile(): Unable to stop codec.", e)
        }
        encoder?.release()
        encoder = null
        try {
            muxer?.release()
        } catch (e: Exception) {
            AsusLog.w(TAG, "saveFile(): Unable to release muxer.", e)
        }
        muxer = null
        parcelFileDescriptor?.close()
        parcelFileDescriptor = null
    }

    /**
     * Scales each sample by 32767, so 16384 gives about 0.5 and -32768 gives slightly more than 1.
     */
    private fun analyzeAmplitude(shorts: ShortArray): Float =
        shorts
            .map {
                abs(it.toFloat()) / Short.MAX_VALUE
            }.maxOf { it }

    private fun encode(
        shorts: ShortArray,
        readShorts: Int,
    ) {
        val encoder = encoder ?: return
        val audioSource = audioSource ?: return
        val channelCount = audioSource.channelCount
        val samplingRate = audioSource.samplingRate
        var shortsToRead = readShorts
        var i = 0
        // If no input buffer is free within 500 ms, output is drained and the same offset is tried
        // again.
        while (i < shortsToRead) {
            val inputBufferId = encoder.dequeueInputBuffer(CODEC_TIMEOUT)
            if (inputBufferId < 0) {
                writeCodecOutputIntoFile()
                continue
            }
            // We need shorts, but we got bytes.
            val inputBuffer = encoder.getInputBuffer(inputBufferId)!!
            val shortBuffer = inputBuffer.asShortBuffer()
            shortBuffer.clear()
            // A chunk larger than one input buffer is split across several buffers. If no input
            // buffer frees up within CODEC_TIMEOUT, pending output is drained and the wait repeats.
            val shortsWrite = min(shortBuffer.capacity(), shortsToRead - i)
            shortBuffer.put(shorts, i, shortsWrite)
            encoder.queueInputBuffer(
                inputBufferId,
                0,
                shortsWrite * Short.SIZE_BYTES, // Size in bytes.
                // PTS in microseconds.
                totalShorts * 1000000 / channelCount / samplingRate,
                0
            )
            i += shortsWrite
            totalShorts += shortsWrite
            writeCodecOutputIntoFile()
        }
    }

    private fun writeCodecOutputIntoFile() {
        val encoder = encoder ?: return
        val bufferInfo = MediaCodec.BufferInfo()
        // Drains every ready output buffer and returns only when none arrives within 500 ms.
        while (true) {
            when (val outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> return
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    AsusLog.i(TAG, "writeCodecOutputIntoFile: INFO_OUTPUT_FORMAT_CHANGED")
                    // The track is added and the muxer started when the encoder reports its output
                    // format; audioTrackId stays -1 until then.
                    audioTrackId = muxer?.addTrack(encoder.outputFormat) ?: -1
                    muxer?.start()
                }
                else -> {
                    encoder.getOutputBuffer(outputBufferId)?.let {
                        muxer?.writeSampleData(audioTrackId, it, bufferInfo)
                    }
                    // Every dequeued output buffer is released back to the codec, whether or not
                    // it was written.
                    encoder.releaseOutputBuffer(outputBufferId, false)
                }
            }
        }
    }
}
