/*
 * Supplies the CreationExtras for a view model lookup: the given producer's extras when a producer
 * is set, otherwise the activity's default creation extras.
 */
package com.teltario.soundrecorder.list_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ListActivityExtrasA(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return {
            extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
        }.invoke()
    }
}
