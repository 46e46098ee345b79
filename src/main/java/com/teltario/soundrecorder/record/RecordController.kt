/*
 * Runs audio recording on a dedicated HandlerThread. start, stop, pause, resume and cancel just
 * post Msg values to mHandler, and its handleMessage calls the matching do* method to create,
 * drive or tear down an IRecorder. The recorder callback posts further messages: prepare finished
 * leads to Start, and errors or max duration lead to Error or Stop, so steps run in queue order.
 * While recording, a scheduled executor samples amplitude every 200 ms into innerWaveBins, and
 * UpdateProgress reposts itself to publish progress; both feed LiveData along with tags. Stopping
 * either saves the file to LocalDb with tags and waveform or deletes it, then releaseAndReset
 * clears all per-recording state before listeners are notified.
 */
package com.teltario.soundrecorder.record

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.HandlerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.teltario.soundrecorder.analytic.Fb
import com.teltario.soundrecorder.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.file.RecordItem
import com.teltario.soundrecorder.permission.Cta
import com.teltario.soundrecorder.permission.PermissionGroup
import com.teltario.soundrecorder.permission.PermissionManager
import com.teltario.soundrecorder.provider.LocalData
import com.teltario.soundrecorder.provider.LocalDataUpdate
import com.teltario.soundrecorder.provider.LocalDb
import com.teltario.soundrecorder.utils.EnumHandler
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.utils.common.SkuUtils
import com.teltario.soundrecorder.voip.Registry
import com.teltario.soundrecorder.voip.VoipCallRecorder
import com.teltario.soundrecorder.voip.VoipInfo
import com.teltario.soundrecorder.voip.settings.VoipApp
import com.teltario.soundrecorder.voip.settings.VoipSettings
import com.teltario.soundrecorder.waveform.WaveformFile
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Listeners registered through Registry receive onStart, onPause, onResume, onFinish and onError
 * via notifyListeners from the do* methods.
 */
class RecordController(private val mContext: Context) : Registry<RecorderCallback> {
    /**
     * Prepare carries RecordParams, Stop an optional StopReason and Error an optional ErrorCode in
     * objs; the others carry nothing.
     */
    enum class Msg {
        Prepare, Start, Stop, Error, Pause, Resume, UpdateProgress, ;
    }

    /**
     * Set in doPrepareRecording and nulled by releaseAndReset or release; progressMillisecond and
     * the waveform task read it, so it is null whenever no recording exists.
     */
    private var mRecorder: IRecorder? = null

    /**
     * Output file of the current recording; save renames it, deleteFile removes it.
     */
    private var recordItem: RecordItem? = null
    /**
     * Non-null from doPrepareRecording until releaseAndReset; doPrepareRecording treats a non-null
     * value as a recording already in progress.
     */
    var recordParams: RecordParams? = null
        private set

    // contains all the waveform data, from recording start to now
    // 5 bins/sec or 200 ms/bin
    private var innerWaveBins = mutableListOf<WaveBin>()
    /**
     * RECORDING after a successful start or resume, PAUSED after pause, IDLE after
     * releaseAndReset; doStopRecording does nothing while IDLE.
     */
    var state = RecorderState.IDLE
        private set

    /**
     * Tag timestamps in recording order; addTag and removeTag post modified copies and save stores
     * them with the file.
     */
    private val _tags = MutableLiveData<List<Long>>(emptyList())
    val tags: LiveData<List<Long>> = _tags
    /**
     * Milliseconds from progressMillisecond, posted on every UpdateProgress tick.
     */
    private val _progress = MutableLiveData(0L)
    val progress: LiveData<Long> = _progress
    /**
     * Whole seconds, posted only when the second changes, so observers update once per second
     * rather than on every tick.
     */
    private val _progressSec = MutableLiveData(0)
    val progressSec: LiveData<Int> = _progressSec
    private val _waveBins = MutableLiveData<List<WaveBin>>(emptyList())
    val waveBins: LiveData<List<WaveBin>> = _waveBins

    /**
     * Created per recording in doPrepareRecording and shut down in releaseAndReset;
     * startWaveformRecording does nothing while it is null.
     */
    private var mWaveformScheduler: ScheduledExecutorService? = null
    private var mWaveformRecordingTask: ScheduledFuture<*>? = null

    /**
     * Started at construction so mHandler can use its looper; release quits it.
     */
    private val mThread = HandlerThread("RecordThread").also { it.start() }
    private val mHandler = object : EnumHandler<Msg>(Msg.values(), mThread.looper) {
        override fun handleMessage(what: Msg, objs: Array<out Any?>?) {
            // UpdateProgress is not logged because it runs about every 16 ms while recording.
            if (what != Msg.UpdateProgress) {
                AsusLog.i(TAG, "handleMessage(): what = [$what]")
            }

            when (what) {
                Msg.Prepare -> {
                    // A Prepare message without RecordParams is dropped.
                    val params = objs?.getOrNull(0) as? RecordParams ?: return

                    // Phone call is tested before VOIP, so params flagged as both use the
                    // phone-call permission group.
                    val (cta, permissionGroup) = when {
                        params.isPhoneCall -> Pair(Cta.PHONE_RECORDING, PermissionGroup.PHONE_RECORDING)
                        params.isVoipCall -> Pair(Cta.VOIP_RECORDING, PermissionGroup.VOIP_RECORDING)
                        else -> Pair(Cta.GENERAL_RECORDING, PermissionGroup.GENERAL_RECORDING)
                    }
                    // Off CN devices only the essential permissions are needed; on a CN device
                    // cta.isAllow must also return true, and a null result counts as denied.
                    if (PermissionManager.hasEssentialPermissions(mContext, permissionGroup)
                        && (!SkuUtils.isCNDevice() || cta.isAllow(mContext) == true)
                    ) {
                        doPrepareRecording(params)
                    } else {
                        // Reports the denial with the requested params even though recordParams
                        // was never set.
                        doError(params, ErrorCode.START_RECORDING_FAIL_PERMISSION)
                    }
                }

                Msg.Start -> {
                    doStartRecording()
                }

                Msg.Stop -> {
                    // stop() sends no reason and gets DONE, so the file is saved; cancel() sends
                    // CANCEL.
                    val reason = objs?.getOrNull(0) as? StopReason
                    doStopRecording(reason ?: StopReason.DONE)
                }

                Msg.Pause -> {
                    doPauseRecording()
                }

                Msg.Resume -> {
                    doResumeRecording()
                }

                Msg.Error -> {
                    // Uses whatever recordParams is current, which can be null after a reset; a
                    // missing code becomes INTERNAL_ERROR.
                    doError(recordParams, objs?.getOrNull(0) as? ErrorCode ?: ErrorCode.INTERNAL_ERROR)
                }

                Msg.UpdateProgress -> {
                    // Start, Resume, Stop and Error each post UpdateProgress; removing queued
                    // copies keeps a single 16 ms chain instead of stacking several.
                    removeMessages(Msg.UpdateProgress)
                    val progress = progressMillisecond()
                    val progressSec = (progress / 1000).toInt()
                    _progress.postValue(progress)
                    // For example, progress 1500 ms gives 1, and nothing is posted again until
                    // progress reaches 2000 ms.
                    if (_progressSec.value == null || _progressSec.value != progressSec) {
                        _progressSec.postValue(progressSec)
                    }
                    // The loop reposts only while RECORDING; after pause, stop or error one final
                    // tick publishes the value and ends the chain.
                    if (state == RecorderState.RECORDING) {
                        sendMessageDelayed(Msg.UpdateProgress, 16L)
                    }
                }
            }
        }
    }

    /**
     * Callbacks only post messages so that the state changes they trigger run on RecordThread in
     * order with user requests.
     */
    private val mRecordingCallback = object : IRecorder.RecordingCallback {
        override fun onPrepareFinish(success: Boolean) {
            AsusLog.d(TAG, "onPrepareFinish: $success")
            if (success) {
                // Successful preparation is the only path that sends Start, so recording begins
                // after the recorder reports ready.
                mHandler.sendMessage(Msg.Start)
            } else {
                mHandler.sendMessage(Msg.Error, ErrorCode.INTERNAL_ERROR)
            }
        }

        override fun onError(errorCode: ErrorCode) {
            AsusLog.w(TAG, "onError: $errorCode")
            mHandler.sendMessage(Msg.Error, errorCode)
        }

        override fun onInfo(infoCode: Int) {
            if (infoCode == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                // MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED is 800
                AsusLog.d(TAG, "MaxRecordTimer timesUp by info callback")
                // TIMES_UP is handled like DONE in doStopRecording, so the recording reaching its
                // maximum duration is saved.
                mHandler.sendMessage(Msg.Stop, StopReason.TIMES_UP)
            }
        }
    }

    /**
     * Must be called at the end of lifecycle.
     */
    fun release() {
        AsusLog.d(TAG, "RecordThread.release call stopRecording()")
        // Runs on the caller's thread rather than through mHandler; doStopRecording is
        // @Synchronized for this. Quitting the thread afterwards drops any still-queued messages.
        doStopRecording(StopReason.DONE)
        mThread.quit()
        mRecorder?.release()
        mRecorder = null
        mWaveformScheduler?.shutdownNow()
        mWaveformScheduler = null
        mWaveformRecordingTask = null
        recordItem = null
        recordParams = null
    }

    /**
     * Returns the controller to IDLE after a stop or error: clears tags and waveform observers,
     * turns noise reduction off, releases the recorder and stops the sampler.
     */
    private fun releaseAndReset() {
        state = RecorderState.IDLE
        _tags.postValue(emptyList())
        _waveBins.postValue(emptyList())
        setNREnable(false)
        mRecorder?.release()
        mRecorder = null
        mWaveformScheduler?.shutdownNow()
        mWaveformScheduler = null
        mWaveformRecordingTask = null
        mRecorder = null
        recordItem = null
        recordParams = null
        // Locked because the scheduler thread may still be finishing a sample that appends to the
        // list.
        synchronized(innerWaveBins) {
            innerWaveBins.clear()
        }
    }

    private fun doPrepareRecording(recordParams: RecordParams) {
        AsusLog.d(
            TAG,
            "doPrepareRecording(): previous recordParams=${this.recordParams}, new recordParams=$recordParams"
        )

        // With a recording active, a phone call replaces anything but another phone call, a VOIP
        // call always replaces the current one, and a general request is ignored; for example a
        // VOIP request during a general recording saves the general one first.
        if (this.recordParams != null) {
            if (recordParams.isPhoneCall) {
                if (this.recordParams?.isPhoneCall == true) {
                    AsusLog.d(TAG, "doPrepareRecording(): duplicate voice call recording task, skip.")
                    return
                }
                AsusLog.d(
                    TAG,
                    "doPrepareRecording(): stop currently recording task, and start a voice call recording task."
                )
                doStopRecording(StopReason.DONE)
            } else if (recordParams.isVoipCall) {
                AsusLog.d(
                    TAG,
                    "doPrepareRecording(): stop currently recording task, and start a VOIP call recording task."
                )
                doStopRecording(StopReason.DONE)
            } else {
                AsusLog.d(TAG, "doPrepareRecording(): duplicate recording task, skip.")
                return
            }
        }

        // recordParams is set before createFile so the error path resets the same state a
        // successful prepare would.
        recordItem = RecordItem(mContext)
        this.recordParams = recordParams

        if (!recordItem!!.createFile(recordParams)) {
            AsusLog.i(TAG, "doPrepareRecording(): RecordItem.createFile failed.")
            doError(recordParams, ErrorCode.INTERNAL_ERROR)
            return
        }

        try {
            if (recordParams.isVoipCall) {
                setNREnable(true)
                // Both branches turn noise reduction on; releaseAndReset turns it off again.
                mRecorder = VoipCallRecorder(mContext, recordItem!!, mRecordingCallback)
            } else {
                setNREnable(true)
                mRecorder = AsusMediaRecorder(mContext, recordItem!!, recordParams, mRecordingCallback)
            }
            AsusLog.i(TAG, "doPrepareRecording(): Initialize recorder done.")
            // The scheduler is created only after a recorder exists; it is not used until
            // startWaveformRecording.
            mWaveformScheduler = Executors.newSingleThreadScheduledExecutor()
        } catch (e: Exception) {
            AsusLog.e(TAG, "doPrepareRecording(): Initialize recorder failed.", e)
            // An exception message mentioning setMaxFileSize is reported as STORAGE_FULL_ERROR;
            // any other construction failure becomes START_RECORDING_FAIL.
            doError(
                recordParams, if (e.message?.contains("setMaxFileSize") == true) {
                    ErrorCode.STORAGE_FULL_ERROR
                } else {
                    ErrorCode.START_RECORDING_FAIL
                }
            )
            return
        }

        try {
            // prepare reports its result through onPrepareFinish, which posts Start or Error, so
            // nothing else happens here on success.
            mRecorder!!.prepare()
        } catch (e: Exception) {
            AsusLog.e(TAG, "doPrepareRecording(): Recording failed.", e)
            doError(recordParams, ErrorCode.START_RECORDING_FAIL)
        }
    }

    private fun doStartRecording() {
        // recordParams is null if an error reset the controller between Prepare and Start; that
        // case reports INTERNAL_ERROR without params.
        val recordParams = recordParams ?: return doError(null, ErrorCode.INTERNAL_ERROR)

        try {
            mRecorder!!.start()
            AsusLog.i(TAG, "Recorder.startRecording done")
            // Sampling begins only after the recorder starts, so the first bin is taken near zero
            // progress.
            startWaveformRecording()
        } catch (e: Exception) {
            AsusLog.e(TAG, "Recording failed.", e)
            doError(recordParams, ErrorCode.START_RECORDING_FAIL)
            return
        }

        // State and listeners change only after a successful start; the UpdateProgress chain then
        // runs because state is RECORDING.
        state = RecorderState.RECORDING
        notifyListeners { it.onStart(recordParams) }
        mHandler.sendMessage(Msg.UpdateProgress)
        FirebaseAnalyticManager.createEvent(
            when {
                recordParams.isPhoneCall -> Fb.Event.START_PHONE_RECORD
                recordParams.isVoipCall -> Fb.Event.START_VOIP_RECORD
                recordParams.isSmartKey -> Fb.Event.START_SMARTKEY_RECORD
                else -> Fb.Event.START_GENERAL_RECORD
            }
        ).send()
    }

    private fun startWaveformRecording() {
        // Skips scheduling while an earlier task is still active, so resume after a failed pause
        // does not start a second sampler.
        if (mWaveformRecordingTask?.isDone == false) return
        val scheduler = mWaveformScheduler ?: return

        // Runs on the scheduler thread every 200 ms, first at once; it posts to LiveData instead
        // of setting values.
        mWaveformRecordingTask = scheduler.scheduleAtFixedRate({
            mRecorder?.amplitude()?.let {
                // Map [0, 1] onto a circular arc so quiet levels are boosted
                var amplitude = sqrt(0.5.pow(2) + (1 + 0.5).pow(2) - (it - 1 - 0.5).pow(2)) - 0.5
                // Values under 0.1 are pulled down toward zero on a small arc; for example raw
                // 0.01 becomes about 0.029 after the first curve, then about 0.004 here, while raw
                // 0.5 becomes about 0.72 and raw 1 stays 1.
                if (amplitude < 0.1) {
                    amplitude = 0.1 - sqrt(0.1.pow(2) - amplitude.pow(2))
                }
                val progress = progressMillisecond()
                synchronized(innerWaveBins) {
                    // Fills gaps with silent bins so each bin index matches 200 ms of progress;
                    // for example with 2 bins at progress 1000 ms, silent bins at 400 and 600 ms
                    // are added, then the sampled bin at 800 ms.
                    while ((innerWaveBins.size + 1) * 1000 / 5 < progress) {
                        innerWaveBins.add(WaveBin(0.0f, innerWaveBins.size * 1000L / 5))
                    }
                    innerWaveBins.add(WaveBin(amplitude.toFloat(), innerWaveBins.size * 1000L / 5))
                }
                // Posts a copy so observers never see the list change while they read it.
                _waveBins.postValue(synchronized(innerWaveBins) { innerWaveBins.toList() })
            }
        }, 0, 200, TimeUnit.MILLISECONDS)
    }

    /**
     * cancel(false) lets a sample in progress finish; clearing the field lets
     * startWaveformRecording schedule a new task on resume.
     */
    private fun pauseWaveformRecording() {
        mWaveformRecordingTask?.cancel(false)
        mWaveformRecordingTask = null
    }

    /**
     * Writes key=1 or key=0 through AudioManager.setParameters; if that throws, it tries once more
     * to write 0.
     */
    private fun setNREnable(flag: Boolean) {
        val audioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val status = if (flag) {
            1
        } else {
            0
        }
        try {
            val setting = "${OPEN_NR_TAG}=${status}"
            audioManager?.setParameters(setting)
            AsusLog.i(TAG, "setNREnable(): $setting")
        } catch (e: Exception) {
            AsusLog.i(TAG, "setNREnable(): Error.", e)
            audioManager?.setParameters("${OPEN_NR_TAG}=0")
            AsusLog.i(TAG, "setNREnable(): ${OPEN_NR_TAG}=0")
        }
    }

    /**
     * State, waveform and listeners change only after recorder.pause succeeds; on failure the
     * recording keeps its current state and only a log is written.
     */
    private fun doPauseRecording() {
        val recorder = mRecorder ?: return
        try {
            recorder.pause()
            pauseWaveformRecording()
            state = RecorderState.PAUSED
            recordParams?.let { params -> notifyListeners { it.onPause(params) } }
            mHandler.removeMessages(Msg.UpdateProgress)
        } catch (e: Exception) {
            AsusLog.e(TAG, "doPauseRecording() failed.", e)
        }
    }

    /**
     * Every public control call is queued on RecordThread, so calls made in quick succession run
     * in order.
     */
    fun start(recordParams: RecordParams) {
        mHandler.sendMessage(Msg.Prepare, recordParams)
    }

    fun stop() {
        mHandler.sendMessage(Msg.Stop)
    }

    fun pause() {
        mHandler.sendMessage(Msg.Pause)
    }

    fun resume() {
        mHandler.sendMessage(Msg.Resume)
    }

    /**
     * CANCEL makes doStopRecording delete the file instead of saving it.
     */
    fun cancel() {
        mHandler.sendMessage(Msg.Stop, StopReason.CANCEL)
    }

    /**
     * Mirrors doPauseRecording: state and listeners change only after recorder.resume succeeds.
     */
    private fun doResumeRecording() {
        val recorder = mRecorder ?: run {
            AsusLog.d(TAG, "doResumeRecording(): null recorder")
            return
        }
        try {
            recorder.resume()
            startWaveformRecording()
            state = RecorderState.RECORDING
            recordParams?.let { params -> notifyListeners { it.onResume(params) } }
            mHandler.sendMessage(Msg.UpdateProgress)
        } catch (e: Exception) {
            AsusLog.i(TAG, "doResumeRecording(): Fail to resume recorder.", e)
        }
    }

    /**
     * Renames the recording, finds or creates its LocalDb row, stores tags and waveform and sends
     * analytics; returns null when there is nothing to save, the rename fails or the file is
     * empty.
     */
    private fun save(): LocalData? {
        AsusLog.i(TAG, "save(): recorder")
        var data: LocalData? = null
        val recordItem = recordItem ?: return null
        val recordParams = recordParams ?: return null
        // Read before releaseAndReset nulls mRecorder, which would make progress 0.
        val duration = progressMillisecond()
        AsusLog.i(TAG, "save(): ++renameFile")
        val file = recordItem.renameFile(recordParams)
        if (file == null) {
            AsusLog.w(TAG, "save(): rename failed, file is null.")
        } else if (file.length() != 0L) {
            // Wait up to 3 seconds for the file to show up in the database
            val expectTime = System.currentTimeMillis()
            data = null
            // Polls every 100 ms for up to 3 seconds for a row with this path, blocking the
            // calling thread meanwhile; if none appears a row is inserted.
            while (System.currentTimeMillis() - expectTime < 3000) {
                data = LocalDb.dao().query(file.path)
                if (data != null) break
                Thread.sleep(100)
            }
            // Empty tags are stored as null rather than as an empty list.
            val tags = if (tags.value.isNullOrEmpty()) null else tags.value
            if (data == null) {
                AsusLog.d(TAG, "save(): data not found, create new data.")
                data = LocalData.fromPath(file.path).apply { this.tag = tags }
                data.id = LocalDb.dao().insert(data).toInt()
            } else {
                AsusLog.d(TAG, "save(): data found, update data.")
                data.tag = tags
                // Tags are stored comma-joined, for example [1200, 5400] becomes "1200,5400"; null
                // clears the column.
                LocalDb.dao().update(LocalDataUpdate.Tag(data.id, tags?.joinToString(separator = ",") { it.toString() }))
            }
            val waveFile = WaveformFile(mContext, data)
            // Only amplitudes are written; each value's time is implied by its index at 200 ms per
            // bin.
            waveFile.writeWaveforms(synchronized(innerWaveBins) { innerWaveBins.map { it.amplitude } }.toFloatArray())
            // Event report
            val event = when {
                recordParams.isPhoneCall -> Fb.Event.SAVE_PHONE_RECORD
                recordParams.isVoipCall -> Fb.Event.SAVE_VOIP_RECORD
                recordParams.isSmartKey -> Fb.Event.SAVE_SMARTKEY_RECORD
                else -> Fb.Event.SAVE_GENERAL_RECORD
            }
            val tagCount = tags?.size ?: 0
            // Buckets the count, for example 11 gives ">10", 7 gives ">5", 2 gives ">1".
            val tagCountLabel = when {
                tagCount > 10 -> ">10"
                tagCount > 5 -> ">5"
                tagCount > 1 -> ">1"
                tagCount == 1 -> "1"
                else -> "0"
            }
            // SAVE_SEC is in seconds and clamped to at least zero, for example 65432 ms gives
            // 65.432.
            FirebaseAnalyticManager.createEvent(event)
                .putDouble(Fb.Label.SAVE_SEC, max(duration / 1000.0, 0.0))
                .putString(Fb.Label.SAVE_QUALITY, recordParams.quality.firebaseDescription)
                .putString(Fb.Label.SAVE_TAG_COUNT, tagCountLabel)
                .also {
                    if (recordParams.isVoipCall) {
                        it.putString(
                            Fb.Label.VOIP_AUTO_RECORD,
                            if (VoipSettings.isAutoRecordActivated(mContext)) "yes" else "no"
                        )
                            .putString(Fb.Label.VOIP_APP, recordParams.voipInfo?.app?.name)
                    }
                }
                .send()
        } else {
            AsusLog.w(TAG, "save(): rename file but file has zero length, delete.")
            // An empty file is deleted and the method returns null.
            recordItem.deleteFile()
        }
        AsusLog.i(TAG, "save(): --renameFile: ${data != null}")
        return data
    }

    private fun deleteFile() {
        recordItem?.deleteFile()
        recordItem = null
    }

    /**
     * Synchronized because release calls it from outside RecordThread while queued Stop messages
     * call it on RecordThread.
     */
    @Synchronized
    private fun doStopRecording(reason: StopReason) {
        AsusLog.i(TAG, "doStopRecording(): reason = [$reason]")
        // The sampler is stopped even when the stop is skipped below.
        pauseWaveformRecording()
        if (state == RecorderState.IDLE || mRecorder == null) {
            AsusLog.i(TAG, "skip stopRecording when RecordState is IDLE")
            return
        }
        try {
            mRecorder!!.stop()
            // DONE and TIMES_UP save the file; CANCEL and any other reason delete it and report
            // null data.
            val data = when (reason) {
                StopReason.DONE, StopReason.TIMES_UP -> save()
                else -> {
                    deleteFile()
                    null
                }
            }
            // Copied before releaseAndReset clears the field so listeners still get the finished
            // recording's params.
            val recordParams = recordParams
            releaseAndReset()
            recordParams?.let { params -> notifyListeners { it.onFinish(params, reason, data) } }
            // Posted after reset, so observers receive progress 0.
            mHandler.sendMessage(Msg.UpdateProgress)
        } catch (e: Exception) {
            AsusLog.e(TAG, "doStopRecording(): Fail to save file.", e)
            // A failed stop or save goes through doError, which deletes the file for this code.
            doError(recordParams, ErrorCode.STOP_RECORD_ERROR)
        }
    }

    private fun doError(params: RecordParams?, code: ErrorCode) {
        AsusLog.i(TAG, "doError(): errorCode = [$code]")
        pauseWaveformRecording()

        // Only MEDIA_PROJECTION_LOST_ERROR keeps what was recorded; if saving it throws, the file
        // is deleted instead.
        if (code == ErrorCode.MEDIA_PROJECTION_LOST_ERROR) {
            try {
                save()
            } catch (e: Exception) {
                AsusLog.e(TAG, "doError(): Fail to save file.", e)
                deleteFile()
            }
        } else {
            deleteFile()
        }

        releaseAndReset()
        notifyListeners { it.onError(params, code) }
        mHandler.sendMessage(Msg.UpdateProgress)
    }

    /**
     * Rejects a tag less than 1000 ms after the last one; for example with last tag 5000, 5800 is
     * rejected and 6000 accepted, and an earlier timestamp is also rejected.
     */
    fun addTag(timestamp: Long): Boolean {
        val lastTag = tags.value?.lastOrNull()
        if (lastTag != null && timestamp - lastTag < 1000) return false
        _tags.postValue(tags.value?.toMutableList()?.also { it.add(timestamp) })
        return true
    }

    /**
     * Removes only the first tag equal to value; an absent value leaves the list unchanged.
     */
    fun removeTag(value: Long) {
        _tags.postValue(tags.value?.toMutableList()?.also { it.remove(value) })
    }

    fun isPhoneCall(): Boolean {
        return recordParams?.isPhoneCall == true
    }

    fun isVoipCall(): Boolean {
        return recordParams?.isVoipCall == true
    }

    fun getRecordingVoipApp(): VoipApp? {
        return recordParams?.voipInfo?.app
    }

    /**
     * Returns 0 when no recorder exists, which includes every time after releaseAndReset.
     */
    fun progressMillisecond(): Long {
        return mRecorder?.progress() ?: 0L
    }

    /**
     * Replaces the current [VoipInfo] with [voipInfo] if both belong to the same app.
     */
    fun updateVoipInfo(voipInfo: VoipInfo) {
        AsusLog.i(TAG, "updateVoipInfo(): voipInfo = [$voipInfo], previous = [${recordParams?.voipInfo}]")
        // Applies the update only when the app matches the current one; otherwise the call does
        // nothing.
        if (recordParams?.voipInfo?.app == voipInfo.app) {
            recordParams?.voipCall(voipInfo)
        }
    }

    companion object {
        private const val TAG = "RecordController"
        /**
         * Key written by setNREnable as key=1 or key=0.
         */
        private const val OPEN_NR_TAG = "SOUNDRECORDER_OPEN_NR"
    }
}
