/*
 * Hands back the host activity's view-model store, so lookups share the activity's instances.
 */
package com.teltario.soundrecorder.transcription

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class SecondActivityStoreSupplier(private val fragment: Fragment) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
