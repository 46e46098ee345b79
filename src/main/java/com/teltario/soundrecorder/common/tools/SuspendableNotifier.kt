/*
 * Lets coroutines suspend until a value is signalled. The mutex guards the waiter list and the
 * stored value together. Awaits before signalAll are completed by it, and awaits after it return
 * the stored value at once.
 */
package com.teltario.soundrecorder.common.tools

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class SuspendableNotifier<T> {
    private val mutex = Mutex()
    private val waiters = mutableListOf<CompletableDeferred<T>>()
    private var lastNotifiedValue: T? = null
    private var isValueNotified = false

    suspend fun await(): T {
        val deferred = CompletableDeferred<T>()
        mutex.withLock {
            if (isValueNotified)
                // After a signal, the stored value is returned without suspending.
                return lastNotifiedValue!!
            waiters.add(deferred)
        }
        // Suspends outside the lock, so signalAll can take the mutex and complete this deferred.
        return deferred.await()
    }

    suspend fun await(timeoutMs: Int = 0): T? {
        val deferred = CompletableDeferred<T>()
        mutex.withLock {
            if (isValueNotified)
                return lastNotifiedValue!!
            waiters.add(deferred)
        }
        // withTimeoutOrNull yields null on timeout, and with the default of 0 it returns null
        // without waiting.
        val result = withTimeoutOrNull(timeoutMs.toLong()) { deferred.await() }
        if (result == null)
            // Removes the expired deferred so the list does not keep abandoned waiters.
            mutex.withLock { waiters.remove(deferred) }
        return result
    }

    suspend fun signalAll(value: T) {
        mutex.withLock {
            lastNotifiedValue = value
            isValueNotified = true
            for (waiter in waiters) {
                waiter.complete(value)
            }
            // The list is emptied once every waiter is completed, and later awaits take the
            // isValueNotified path.
            waiters.clear()
        }
    }
}
