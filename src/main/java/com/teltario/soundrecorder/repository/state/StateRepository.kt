package com.teltario.soundrecorder.repository.state

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A singleton object used as a repository to store the states of the different
 * components needed by the application
 */
object StateRepository {

    /**
     * One flow per key, created on first request and kept for the life of the process. Types are
     * erased here and restored by the key's type argument.
     */
    private val stateFlowMap = mutableMapOf<States<*>, MutableStateFlow<*>>()
    private val sharedFlowMap = mutableMapOf<Events<*>, MutableSharedFlow<*>>()

    // Public method to get the state as a StateFlow
    fun <T> getStateFlow(state: States<T>): StateFlow<T> {
        return getMutableStateFlow(state).asStateFlow()
    }

    // Public method to get the state as a MutableStateFlow
    // Used to set the value
    fun <T> getMutableStateFlow(state: States<T>): MutableStateFlow<T> {
        // The maps are not thread-safe, so this lock makes concurrent first calls share one flow
        // instance.
        synchronized(this) {
            return stateFlowMap.getOrPut(state) {
                MutableStateFlow(state.defaultValue)
            } as MutableStateFlow<T>
        }
    }

    // Public method to get the event as a SharedFlow
    fun <T> getEventFlow(state: Events<T>): SharedFlow<T> {
        return getMutableEventFlow(state).asSharedFlow()
    }

    // Public method to get the event as a MutableSharedFlow
    // Used to emit the value
    fun <T> getMutableEventFlow(state: Events<T>): MutableSharedFlow<T> {
        synchronized(this) {
            return sharedFlowMap.getOrPut(state) {
                // No replay and no buffer: an event emitted with no collector is lost, and emit
                // suspends until every current collector has taken it.
                MutableSharedFlow<T>()
            } as MutableSharedFlow<T>
        }
    }
}
