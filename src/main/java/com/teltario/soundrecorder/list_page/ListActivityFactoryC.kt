/*
 * Returns the activity's default ViewModelProvider.Factory, fetched from the activity anew on
 * every call.
 */
package com.teltario.soundrecorder.list_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ListActivityFactoryC(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return {
            activity.defaultViewModelProviderFactory
        }.invoke()
    }
}
