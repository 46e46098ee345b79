/*
 * Offers coroutine wait/notify: await registers a fresh deferred under the mutex and then suspends
 * outside it, and notifyAll completes and clears every registered deferred. Only callers
 * registered before a notify are woken; a notify with no waiters is not remembered.
 */
package com.teltario.soundrecorder.common.tools

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SuspendableCondition {

    private val mutex = Mutex()
    private val waiters = mutableListOf<CompletableDeferred<Unit>>()

    suspend fun await() {
        val deferred = CompletableDeferred<Unit>()
        mutex.withLock {
            waiters.add(deferred)
        }
        deferred.await()
    }

    suspend fun notifyAll() {
        mutex.withLock {
            waiters.forEach { it.complete(Unit) }
            waiters.clear()
        }
    }
}
