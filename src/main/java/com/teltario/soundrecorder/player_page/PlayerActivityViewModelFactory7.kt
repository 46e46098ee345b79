/*
 * Returns the activity's default view model provider factory whenever invoked, reading the
 * property on each call instead of storing it.
 */
package com.teltario.soundrecorder.player_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

class PlayerActivityViewModelFactory7(
    private val thisViewModels: ComponentActivity,
) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return thisViewModels.defaultViewModelProviderFactory
    }
}
