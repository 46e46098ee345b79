/*
 * Handles a choice of translation language in a list widget. It maps the chosen position to a
 * language code and stores that code in the view model. If the view model then holds no translated
 * summary, it opens the translate dialog for that language.
 */
package com.teltario.soundrecorder.summary

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import kotlinx.coroutines.launch

internal class TranslateLanguageSelectedListener(
    private val translatableLanguageCodes: List<LanguageCode>,
    private val activity: SummaryActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes translatableLanguageCodes directly, so that list must follow the
        // adapter's item order.
        val language = translatableLanguageCodes[position].code
        AsusLog.d(
            "SummaryActivity",
            "onItemSelected(): position = $position, language = $language "
        )
        activity.viewModel.setTranslateLanguage(language)
        activity.lifecycleScope.launch {
            // The current value is read once and is not observed for later changes.
            val translatedSummary = activity.viewModel.translatedSummary.value
            if (translatedSummary == null) {
                // There is no translated summary for the language
                activity.showTranslateDialog(language)
            }
        }
    }

    /**
     * Clearing the selection leaves the stored language as it was.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
