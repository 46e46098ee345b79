/*
 * Supplies the activity's view-model store through a no-argument function object.
 */
package com.teltario.soundrecorder.summary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

internal class ViewModelStoreProducer ( private val activity: ComponentActivity ) : Function0<ViewModelStore> {

    /**
     * Reads the store on each call.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore

}
