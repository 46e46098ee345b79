package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.translator.TranslatorSingletonWrapper

/**
 * Initializer for the summarizer's local ML Kit translator.
 */
internal object SummarizerServiceTranslatorLocal : () -> TranslatorSingletonWrapper {
    /**
     * Lets this object be passed wherever a translator initializer lambda is expected.
     */
    override fun invoke(): TranslatorSingletonWrapper = TranslatorSingletonWrapper.mlKitInstance
}
