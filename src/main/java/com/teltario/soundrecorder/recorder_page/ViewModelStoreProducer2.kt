/*
 * Same as ViewModelStoreProducer: yields the activity's ViewModelStore each call, giving
 * activity-scoped ViewModels.
 */
package com.teltario.soundrecorder.recorder_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer2(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
