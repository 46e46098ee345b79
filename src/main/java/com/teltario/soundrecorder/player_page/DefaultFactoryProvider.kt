/*
 * Hands out the activity's default ViewModel factory through a no-argument function, for code that
 * expects a factory producer.
 */
package com.teltario.soundrecorder.player_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultFactoryProvider(
    private val activity: ComponentActivity
) : (() -> ViewModelProvider.Factory) {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
