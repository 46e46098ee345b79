/*
 * Supplies the activity's default view-model factory through a no-argument function object.
 */
package com.teltario.soundrecorder.summary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0

internal class ViewModelFactoryProducer ( private val activity: ComponentActivity ): Function0<ViewModelProvider.Factory> {

    /**
     * Reads the factory from the activity on each call rather than caching it.
     */
    override fun invoke(): ViewModelProvider.Factory {
        // Always return a non null value
        return activity.defaultViewModelProviderFactory
    }

}
