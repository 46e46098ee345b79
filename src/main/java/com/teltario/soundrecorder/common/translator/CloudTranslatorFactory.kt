/*
 * Returns the shared chatBotInstance translator wrapper whenever it is invoked.
 */
package com.teltario.soundrecorder.common.translator

internal object CloudTranslatorFactory : () -> TranslatorSingletonWrapper {
    override fun invoke() = TranslatorSingletonWrapper.chatBotInstance
}
