/*
 * Produces creation extras for a view model lookup, calling the optional producer first and
 * falling back to the activity's default extras when it is null.
 */
package com.teltario.soundrecorder.player_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

class PlayerActivityViewModelExtras6(
    private val extrasProducer: (() -> CreationExtras)?,
    private val thisViewModels: ComponentActivity,
) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        return (extrasProducer?.invoke() ?: thisViewModels.defaultViewModelCreationExtras)
    }
}
