package com.teltario.soundrecorder.common.tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds a resource that is released only after a delay, unless it is
 * accessed again before the delay has passed.
 *
 * Subclasses define how the resource is created in [initializeResource]
 * and disposed in [release].
 */
abstract class DelayedReleaseResourceManager<MyResource>(
    private val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Default)
) {
    abstract fun initializeResource(): MyResource
    abstract fun release(resource: MyResource)

    private var resource: MyResource? = null
    private var releaseJob: Job? = null
    private var isInitialized: Boolean = false

    val isResourceInitialized: Boolean
        get() = isInitialized

    /**
     * Returns the resource, initializing it if needed, and cancels any pending delayed release.
     */
    fun getResource(): MyResource {
        // Cancelling first keeps a pending delayed release from disposing of the instance returned
        // here.
        releaseJob?.cancel()
        releaseJob = null
        // Shares its lock with the release job, so creation and disposal never interleave.
        synchronized(this) {
            if (resource == null) {
                resource = initializeResource()
            }
        }
        isInitialized = true
        return resource!!
    }

    /**
     * Releases the resource after one second unless [getResource] is called before.
     */
    fun releaseWithDelay() {
        // While the delay runs, this reports false even though the resource still exists.
        isInitialized = false
        releaseJob?.cancel()
        releaseJob = scope.launch {
            // If getResource() is called within this second, the same instance is kept.
            delay(1_000)
            synchronized(this@DelayedReleaseResourceManager) {
                if (!isActive) return@launch
                resource?.let { release(it) }
                resource = null
            }
        }
    }
}
