/*
 * Returns the activity's ViewModelStore on every call, scoping view models fetched through it to
 * that activity.
 */
package com.teltario.soundrecorder.list_page

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ListActivityStoreB(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return {
            activity.viewModelStore
        }.invoke()
    }
}
