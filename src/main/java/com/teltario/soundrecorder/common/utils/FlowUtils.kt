/*
 * Ties flow collection to an activity's lifecycle, or a fragment's view lifecycle, so that
 * collecting runs only while the owner is at least STARTED. Each helper launches in the owner's
 * lifecycleScope, and repeatOnLifecycle cancels the collect when the owner drops below STARTED and
 * restarts it on the next start. The Latest variants cancel a still-running action when a newer
 * value arrives. The last helper does the same per-value cancelling inside any CoroutineScope.
 */
package com.teltario.soundrecorder.common.utils

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Returns Unit, so the caller cannot cancel this collection directly.
 */
fun <T> Flow<T>.collectLatestOnStarted(activity: ComponentActivity, action: suspend (T) -> Unit) {
    activity.lifecycleScope.launch {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectLatest(action)
        }
    }
}

fun <T> Flow<T>.collectOnStarted(activity: ComponentActivity, action: suspend (T) -> Unit) {
    activity.lifecycleScope.launch {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collect(action)
        }
    }
}

/**
 * Reads viewLifecycleOwner, so call this only while the fragment has a view, or the getter throws.
 */
fun <T> Flow<T>.collectLatestOnStarted(fragment: Fragment, action: suspend (T) -> Unit) {
    fragment.viewLifecycleOwner.lifecycleScope.launch {
        fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectLatest(action)
        }
    }
}

fun <T> Flow<T>.collectOnStarted(fragment: Fragment, action: suspend (T) -> Unit) {
    fragment.viewLifecycleOwner.lifecycleScope.launch {
        fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collect(action)
        }
    }
}

/**
 * The returned Job lets a caller cancel collection for good, beyond the stop and start cycle.
 */
fun <T> ComponentActivity.collectLatestOnStarted(
    flow: Flow<T>,
    action: suspend (T) -> Unit,
) = lifecycleScope.launch {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        flow.collectLatest(action)
    }
}

fun <T> ComponentActivity.collectOnStarted(
    flow: Flow<T>,
    action: suspend (T) -> Unit,
) = lifecycleScope.launch {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        flow.collect(action)
    }
}

fun <T> Fragment.collectLatestOnStarted(
    flow: Flow<T>,
    action: suspend (T) -> Unit,
) = viewLifecycleOwner.lifecycleScope.launch {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        flow.collectLatest(action)
    }
}

fun <T> Fragment.collectOnStarted(
    flow: Flow<T>,
    action: suspend (T) -> Unit,
) = viewLifecycleOwner.lifecycleScope.launch {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        flow.collect(action)
    }
}

// Each new value cancels the block still running for the previous one.
fun <T> CoroutineScope.collectWithAutoComplete(
    flow: Flow<T>,
    block: suspend (T) -> Unit
): Job {
    // Only the onEach lambda reads and writes this, and it handles values one at a time.
    var previousJob: Job? = null
    return flow.onEach { value ->
        previousJob?.cancel()
        // Launched in this scope, so the collector does not wait for block. If 2 arrives while
        // block(1) runs, block(1) is cancelled and block(2) starts.
        previousJob = launch(coroutineContext) {
            block(value)
        }
    }.launchIn(this)
}
