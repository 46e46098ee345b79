/*
 * Adds or removes a long-click handler on the translation view. The handler deletes the current
 * translation by launching DeleteTranslationAction in the activity's lifecycle scope.
 */
package com.teltario.soundrecorder.summary

import android.view.View

import androidx.lifecycle.lifecycleScope

import com.teltario.soundrecorder.common.utils.toast

import kotlinx.coroutines.launch

class TranslationLongClickBinder(
    private val translationView: View?,
    private val activity: SummaryActivity
) {
    fun bind(enabled: Boolean) {
        if (enabled) {
            translationView?.setOnLongClickListener {
                val selectedLanguage = activity.viewModel.translatedSummary.value?.language
                if (selectedLanguage == null) {
                    activity.toast("No translation to delete")
                    return@setOnLongClickListener true
                }
                // Deletion only happens when the original summary language is known
                activity.viewModel.originalSummary.value?.language?.let {
                    if (selectedLanguage == it) {
                        activity.toast("Cannot delete translation of the same language")
                        return@setOnLongClickListener true
                    }
                    activity.lifecycleScope.launch { DeleteTranslationAction(activity).execute() }
                }
                // Every branch returns true, so the long click always counts as consumed.
                true
            }
        } else {
            translationView?.setOnLongClickListener(null)
        }
    }
}
