/*
 * Returns the host activity's view-model store, so view models resolved through it are
 * activity-scoped.
 */
package com.teltario.soundrecorder.transcription

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityStoreSupplier(private val fragment: Fragment) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
