/*
 * Names three values for whether setup has not started, is underway, or has finished.
 */
package com.teltario.soundrecorder.repository

enum class InitializeState {
    UNINITIALIZED, INITIALIZING, INITIALIZED
}
