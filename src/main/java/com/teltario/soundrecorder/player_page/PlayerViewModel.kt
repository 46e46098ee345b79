/*
 * Binds to the recorder service when created and unbinds when cleared, and forwards player
 * commands to it through a weak reference once connected. The current item, progress and player
 * state come from shared flows in StateRepository; the last non-null item is kept so a stopped
 * player can still be seeked. start, pause, resume, stop and seekTo first check whether the
 * service is recording and, if it is, emit an error event instead. Tag edits write a changed copy
 * of the current recording through the repository, and a separate control progress can be owned by
 * one tag at a time.
 */
package com.teltario.soundrecorder.player_page

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.SoundRecorderService
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States

import java.lang.ref.WeakReference

import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val TAG = "PlayerViewModel"

/**
 * Tags of a recording as a list; the player files read it as a property.
 */
internal val Recording.tagList: List<Long>
    get() = getTagList()

class PlayerViewModel : ViewModel() {

    companion object {
        private const val TAG = "PlayerViewModel"
    }

    private val recordingRepository = RecordingRepository
    // Null until onServiceConnected runs and again after a disconnect, so every command must cope
    // with a missing service.
    private var serviceRef: WeakReference<SoundRecorderService>? = null

    // Unlike item, this keeps its value when the player reports null; only clearLastPlayedItem
    // resets it.
    private val _lastPlayedItem = MutableStateFlow<Recording?>(null)
    val lastPlayedItem: StateFlow<Recording?> = _lastPlayedItem.asStateFlow()

    val item = StateRepository.getStateFlow(States.PlayerServiceItem)

    init {
        // remember the last non-null item the player service reported
        item.filterNotNull().onEach {
            _lastPlayedItem.value = it
        }.launchIn(viewModelScope)
    }

    val playerProgressMillis = StateRepository.getStateFlow(States.PlayerServiceProgressMillis)

    // Null means no control currently owns the progress; otherwise it holds the owner's tag and
    // its progress.
    private val _ctlProgressPairFlow = MutableStateFlow<CtlProgress?>(null)
    // Both derived flows start only while collected and read null until the first mapped value
    // arrives.
    val ctlProgressMillis = _ctlProgressPairFlow
        .map { it?.progress }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)
    val ctlProgressTag = _ctlProgressPairFlow
        .map { it?.tag }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    val playerState = StateRepository.getStateFlow(States.PlayerServiceState)

    // With no replay, an event emitted while nobody collects is lost, and emit suspends until
    // current collectors take it.
    private val _event = MutableSharedFlow<PlayerViewEvent>()
    val event = _event.asSharedFlow()

    private fun getService(): SoundRecorderService? {
        return serviceRef?.get()
    }

    // bind service

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            AsusLog.i(TAG, "onServiceConnected")
            // Throws ClassCastException if the binder is not the service's MyBinder.
            val binder = service as SoundRecorderService.MyBinder
            serviceRef = WeakReference(binder.service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            AsusLog.i(TAG, "onServiceDisconnected")
            serviceRef = null
        }
    }

    init {
        AsusLog.i(TAG, "init")
        // Binding is asynchronous, so getService stays null for some time after init;
        // BIND_AUTO_CREATE starts the service if it is not running.
        App.appContext.bindService(
            Intent(App.appContext, SoundRecorderService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onCleared() {
        super.onCleared()
        AsusLog.i(TAG, "onCleared")
        // Unbinds with the same connection object that was passed to bindService.
        Utils.tryUnbindService(App.appContext, serviceConnection)
    }

    // events

    fun start(recording: Recording) {
        if (sendErrorIfIsRecording()) return
        if (playerState.value == PlayerState.Preparing) {
            AsusLog.w(
                TAG,
                "start(): player is preparing, cannot wait longer?"
            )
            return
        }
        // A start for the recording already loaded is ignored, even when paused, so resume has to
        // be used instead.
        item.value?.let {
            if (it.id == recording.id) {
                AsusLog.d(
                    TAG,
                    "start(): player is playing the same recording, ignore."
                )
                return
            }
        }
        // Polls every 100 ms; the loop ends only when the service connects or the scope is
        // cancelled in onCleared.
        viewModelScope.launch {
            //wait until service is bound
            while (getService() == null)  {
               delay(100)
            }
            getService()?.preparePlayer(recording, autoPlay = true)
        }
    }

    fun pause() {
        if (sendErrorIfIsRecording()) return
        viewModelScope.launch {
            // If the service is not bound yet, the safe call makes this do nothing without any
            // event.
            getService()?.pausePlayer()
        }
    }

    fun resume() {
        if (sendErrorIfIsRecording()) return
        viewModelScope.launch {
            getService()?.resumePlayer()
        }
    }

    fun stop() {
        if (sendErrorIfIsRecording()) return
        viewModelScope.launch {
            getService()?.stopPlayer()
        }
    }

    // Only the owning tag, or any tag when nobody owns it, may write; a null progress releases
    // ownership. Example: "a" sets 500, giving ("a", 500); "b" is then ignored; "a" with null
    // clears it so "b" can take over.
    fun setCtlProgress(tag: String, progress: Int?) {
        val value = _ctlProgressPairFlow.value
        if (value == null || value.tag == tag) {
            _ctlProgressPairFlow.value = progress?.let { CtlProgress(tag, it) }
        }
    }

    fun seekTo(progress: Int) {
        if (sendErrorIfIsRecording()) return
        viewModelScope.launch {
            val current = item.value
            // With nothing loaded, the last played item is prepared paused at the requested
            // position; seeking to its exact duration does nothing, and with no last item the
            // coroutine returns.
            if (current == null) { //stopped player
                lastPlayedItem.value?.let {
                    if (it.duration != progress) getService()?.preparePlayer(it, autoPlay = false, seekTo = progress)
                } ?: return@launch
            } else {
                // Example: duration 60000 with progress 60000 stops the player instead of seeking.
                if (current.duration != progress) getService()?.seekToPlayer(progress)
                else {
                    //if playing and seek to end, stop it.
                    getService()?.stopPlayer()
                }
            }
        }
    }

    // Rejects a tag closer than 1000 ms to any existing one. Example: with tags [5000], adding
    // 5600 fails because 600 < 1000, while 6000 succeeds and the list becomes [5000, 6000]. True
    // only means the update was launched.
    fun addTag(milliseconds: Long): Boolean {
        val item = item.value ?: return false
        val tagList = item.tagList
        tagList.forEach {
            // 1s
            if (abs(it - milliseconds) < 1000) return false
        }
        viewModelScope.launch {
            recordingRepository.update(
                item.copyWithNewTagList(
                    (tagList + milliseconds).sorted()
                )
            )
        }
        return true
    }

    fun removeTag(milliseconds: Long): Boolean {
        val item = item.value ?: return false
        val tagList = item.tagList
        // Needs an exact millisecond match; the list minus removes only the first equal element.
        if (!tagList.contains(milliseconds)) return false
        viewModelScope.launch {
            recordingRepository.update(
                item.copyWithNewTagList(
                    tagList - milliseconds
                )
            )
        }
        return true
    }

    /**
     * recorder is recording, cannot do anything
     */
    private fun sendErrorIfIsRecording(): Boolean {
        // An unbound service counts as not recording, so the command goes ahead.
        if (getService()?.isRecording() == true) {
            viewModelScope.launch {
                _event.emit(PlayerViewEvent.ErrorMessage("isRecording"))
            }
            return true
        }
        return false
    }

    /**
     * fire a view event to the current observers
     */
    fun sendPlayerViewEvent(event: PlayerViewEvent) {
        // Emits in a coroutine, so this returns before any collector receives the event.
        viewModelScope.launch {
            _event.emit(event)
        }
    }

    fun clearLastPlayedItem() {
        // After this, seekTo on a stopped player does nothing until the service reports an item
        // again.
        _lastPlayedItem.value = null
    }

    private data class CtlProgress(val tag: String, val progress: Int)
}
