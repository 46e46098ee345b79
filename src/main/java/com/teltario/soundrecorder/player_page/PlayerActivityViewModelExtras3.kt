/*
 * Produces creation extras for a view model lookup: the supplied producer's result when a producer
 * is given, otherwise the activity's default creation extras.
 */
package com.teltario.soundrecorder.player_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

class PlayerActivityViewModelExtras3(
    private val extrasProducer: (() -> CreationExtras)?,
    private val thisViewModels: ComponentActivity,
) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        return (extrasProducer?.invoke() ?: thisViewModels.defaultViewModelCreationExtras)
    }
}
