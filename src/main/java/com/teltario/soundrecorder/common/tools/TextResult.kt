package com.teltario.soundrecorder.common.tools

import com.teltario.soundrecorder.common.utils.Utils

sealed class TextResult {
    /**
     * Result holding the produced text.
     */
    data class Success(val text: String) : TextResult() {
        /**
         * The generated data-class toString is replaced so the text appears only through
         * Utils.abbr.
         */
        override fun toString(): String {
            return "Success(${Utils.abbr(text)})"
        }
    }

    /**
     * Result holding an error message.
     */
    data class Failure(val error: String) : TextResult()
}
