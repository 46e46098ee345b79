package com.teltario.soundrecorder.summary

import kotlin.jvm.functions.Function0

internal class DownloadLanguageAction (private val activity: SummaryActivity, private val lang: String ):
    Function0<Unit> {
    /**
     * Binds the language now so the callback can later run without arguments.
     */
    override fun invoke() = activity.downloadLanguageAndTranslateLater(lang)
}
