/*
 * Holds transcription options, a language list and an online flag. Callers can only build it
 * through Builder because the constructor is private.
 */
package com.teltario.soundrecorder.common.recorder

import com.teltario.soundrecorder.common.utils.LanguageCode

data class TranscribeParams private constructor(
    val language: List<LanguageCode>? = null,
    val online: Boolean = false
) {

    class Builder {

        private var language: List<LanguageCode>? = null
        private var online: Boolean = false

        /**
         * Passing null leaves the language unset, the same as never calling this method.
         */
        fun language(language: List<LanguageCode>?) = apply { this.language = language }
        fun online(online: Boolean) = apply { this.online = online }

        fun build() = TranscribeParams(language, online)
    }
}
