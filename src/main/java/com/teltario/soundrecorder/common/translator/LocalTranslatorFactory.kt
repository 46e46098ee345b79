/*
 * Returns the shared mlKitInstance translator wrapper whenever it is invoked.
 */
package com.teltario.soundrecorder.common.translator

internal object LocalTranslatorFactory : () -> TranslatorSingletonWrapper {
    override fun invoke() = TranslatorSingletonWrapper.mlKitInstance
}
