/*
 * Predicate that is true for any string that is empty or only whitespace.
 */
package com.teltario.soundrecorder.common.summarizer

internal object BlankStringFilter : (String) -> Boolean {
    override operator fun invoke(it: String): Boolean = it.isBlank()
}
