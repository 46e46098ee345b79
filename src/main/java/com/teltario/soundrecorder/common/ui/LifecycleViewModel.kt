/*
 * Tracks which observed lifecycle owners are started. It calls onVisibilityChanged only on the
 * change from none to some and from some to none.
 */
package com.teltario.soundrecorder.common.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

abstract class LifecycleViewModel : ViewModel(), DefaultLifecycleObserver {

    /**
     * Holds owner hash codes. Example: owners A and B start, which gives true once; A stops, which
     * gives nothing; B stops, which gives false.
     */
    private val visibleOwners = linkedSetOf<Int>()

    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        val beforeIsEmpty = visibleOwners.isEmpty()
        visibleOwners.add(owner.hashCode())
        if (beforeIsEmpty && visibleOwners.isNotEmpty()) {
            onVisibilityChanged(true)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
        val beforeIsNotEmpty = visibleOwners.isNotEmpty()
        visibleOwners.remove(owner.hashCode())
        if (beforeIsNotEmpty && visibleOwners.isEmpty()) {
            onVisibilityChanged(false)
        }
    }

    abstract fun onVisibilityChanged(isVisible: Boolean)
}
