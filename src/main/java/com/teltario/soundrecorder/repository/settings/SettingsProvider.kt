/*
 * Common contract: the current value via get, a StateFlow of changes, and put to store.
 */
package com.teltario.soundrecorder.repository.settings

import kotlinx.coroutines.flow.StateFlow

interface SettingsProvider<T : Any?> {
    val flow: StateFlow<T>
    fun put(value: T)
    fun get(): T
}
