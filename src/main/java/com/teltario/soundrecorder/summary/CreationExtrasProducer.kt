/*
 * Supplies view-model creation extras through a no-argument function object.
 */
package com.teltario.soundrecorder.summary

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0

internal class CreationExtrasProducer( private val extrasProducer: (()->CreationExtras)?, private val activity: ComponentActivity) :
    Function0<CreationExtras> {

    /**
     * Uses the given producer when present, otherwise the activity's default creation extras.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.run{ invoke() } ?: activity.defaultViewModelCreationExtras

}
