/*
 * Returns the activity's view model store on each call, so any view model looked up with it
 * belongs to that activity.
 */
package com.teltario.soundrecorder.player_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

class PlayerActivityViewModelStore5(
    private val thisViewModels: ComponentActivity,
) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return thisViewModels.viewModelStore
    }
}
