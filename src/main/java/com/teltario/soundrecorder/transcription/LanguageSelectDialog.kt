/*
 * Shows a single-choice dialog of every LanguageCode entry, with the stored default transcription
 * language checked. Each tap saves that language as the new default, and OK passes the last tapped
 * language to the listener.
 */
package com.teltario.soundrecorder.transcription

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting

object LanguageSelectDialog {

    fun show(context: Context, languageSelectListener: (LanguageCode) -> Unit) {
        val defaultTranscribeLanguage = context.getSetting(Settings.TranscriptDefaultLanguage)
        // indexOf gives -1 when the stored value matches no entry, so English is checked instead.
        var index = LanguageCode.entries.indexOf(LanguageCode.from(defaultTranscribeLanguage.get()))
        if (index == -1) {
            index = LanguageCode.entries.indexOf(LanguageCode.ENGLISH)
        }

        AlertDialog.Builder(context)
            .setTitle(R.string.select_language)
            .setSingleChoiceItems(
                LanguageCode.entries.map { it.displayName }.toTypedArray(),
                index
            ) { _, which ->
                index = which
                defaultTranscribeLanguage.put(LanguageCode.entries[which].name)
            }.setPositiveButton(android.R.string.ok) { _, _ ->
                languageSelectListener.invoke(LanguageCode.entries[index])
            }.setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
