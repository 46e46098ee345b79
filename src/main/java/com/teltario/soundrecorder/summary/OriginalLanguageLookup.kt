/*
 * Suspends until the transcript flow yields a transcript that has a language, then returns that
 * language and stops collecting.
 */
package com.teltario.soundrecorder.summary

import kotlinx.coroutines.flow.first

class OriginalLanguageLookup(private val activity: SummaryActivity) {
    suspend fun lookUp(): String {
        return MapNotNullFlow(activity.viewModel.transcript).first()
    }
}
