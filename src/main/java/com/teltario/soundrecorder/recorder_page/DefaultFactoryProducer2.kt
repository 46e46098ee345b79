/*
 * Same as DefaultFactoryProducer: reads the activity's default ViewModel factory at each call, for
 * APIs that take a factory producer.
 */
package com.teltario.soundrecorder.recorder_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultFactoryProducer2(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
