/*
 * Hands out the activity's ViewModelStore through a no-argument function, for code that expects a
 * store producer.
 */
package com.teltario.soundrecorder.player_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : (() -> ViewModelStore) {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
