/*
 * Exposes a recorder service's state to the UI and forwards user commands to it. State, progress,
 * tags, wave bins and results come from StateRepository flows, so they are readable whether or not
 * the service is bound. Commands go through a weakly held bound service: the init block binds it,
 * onServiceConnected stores it, and onCleared unbinds it. Binding completes asynchronously, so
 * until then, and after a disconnect, getService returns null and every command is silently
 * dropped.
 */
package com.teltario.soundrecorder.recorder_page

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.SoundRecorderService
import com.teltario.soundrecorder.common.recorder.RecordParams
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.recorder.RecordingResult
import com.teltario.soundrecorder.common.recorder.WaveBin
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val TAG = "RecorderViewModel"

class RecorderViewModel: ViewModel() {
    /**
     * Held weakly so this ViewModel does not keep the service object alive; null before connection
     * and after disconnection.
     */
    private var serviceRef: WeakReference<SoundRecorderService>? = null
    private fun getService() = serviceRef?.get()

    val recordingState: StateFlow<RecorderState> =
        StateRepository.getStateFlow(States.RecorderServiceState)

    val progressMillis: StateFlow<Long> =
        StateRepository.getStateFlow(States.RecorderServiceProgressMillis)

    /**
     * Converts to whole seconds by integer division, so 2500 ms becomes 2. It reads 0 until a
     * collector subscribes and the upstream emits.
     */
    val progressSec: StateFlow<Long> = progressMillis.map { it / 1000 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), 0L)

    val tags: StateFlow<List<Long>> =
        StateRepository.getStateFlow(States.RecorderServiceTags)

    val recordingResult: SharedFlow<RecordingResult?> =
        StateRepository.getEventFlow(Events.RecorderServiceResult)

    val waveBins: StateFlow<List<WaveBin>> =
        StateRepository.getStateFlow(States.RecorderServiceWaveBins)

    // Must be initialized before the init block binds the service
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
            AsusLog.i(TAG, "onServiceConnected")
            // The cast assumes the binder is the service's own MyBinder; any other binder type
            // throws a ClassCastException here.
            val binder = iBinder as SoundRecorderService.MyBinder
            serviceRef = WeakReference(binder.service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            AsusLog.i(TAG, "onServiceDisconnected")
            serviceRef = null
        }
    }

    init {
        AsusLog.i(TAG, "init")
        App.appContext.bindService(
            Intent(App.appContext, SoundRecorderService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onCleared() {
        super.onCleared()
        AsusLog.i(TAG, "onCleared, service=${getService()}")
        // The reference is cleared before unbinding, so no command issued afterwards can reach the
        // service.
        serviceRef?.clear()
        Utils.tryUnbindService(App.appContext, serviceConnection)
    }

    fun startRecording(params: RecordParams) {
        viewModelScope.launch {
            // The service is looked up only when the coroutine runs. The call is skipped if no
            // service is connected by then, and never runs if the scope is already cancelled.
            getService()?.startRecording(params)
        }
    }

    fun stopRecording() {
        viewModelScope.launch {
            getService()?.stopRecording()
        }
    }

    fun pauseRecording() {
        viewModelScope.launch {
            getService()?.pauseRecording()
        }
    }

    fun resumeRecording() {
        viewModelScope.launch {
            getService()?.resumeRecording()
        }
    }

    fun cancelRecording() {
        viewModelScope.launch {
            getService()?.cancelRecording()
        }
    }

    /**
     * The tag defaults to the current progress time and negative values are rejected. The result
     * is true only when a connected service accepts the tag.
     */
    fun addTag(tag: Long = progressMillis.value): Boolean {
        if (tag < 0) return false
        return getService()?.addRecordingTag(tag) == true
    }

    fun removeTag(tag: Long) {
        // Does nothing when no service is connected.
        getService()?.removeRecordingTag(tag)
    }

    fun activatePhoneStateListener() {
        // Passes true to the service's phone-state callback registration and does nothing without
        // a connection.
        getService()?.registerPhoneStateCallback(true)
    }
}
