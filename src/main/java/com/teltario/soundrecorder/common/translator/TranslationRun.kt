/*
 * Chooses the translation routine for a recording from a numeric format code and the online flag,
 * and leaves all the work to the TranslatorService.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Recording

class TranslationRun(
    private val format: Int,
    private val online: Boolean,
    private val service: TranslatorService,
    private val recording: Recording,
    private val targetLanguage: String
) {
    suspend operator fun invoke() {
        // Format 1 uses the timestamp routines, batched only when online; format 2 hands the
        // online flag to translateToItems; any other value, such as 0, is only logged and
        // translates nothing.
        when (format) {
            1 -> {
                if (online) {
                    service.translateWithTimestampsInBatch(recording, targetLanguage)
                } else {
                    service.translateWithTimestamps(recording, targetLanguage, false)
                }
            }
            2 -> {
                service.translateToItems(recording, targetLanguage, online)
            }
            else -> {
                AsusLog.w("TranslatorService", "translate(): unsupported format $format, ignore.")
            }
        }
    }
}
