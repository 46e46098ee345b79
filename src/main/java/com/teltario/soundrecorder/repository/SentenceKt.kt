/*
 * Holds the sentence table name plus helpers that pick a dominant language and export sentences as
 * text.
 */
@file:JvmName("SentenceKt")

package com.teltario.soundrecorder.repository

const val SENTENCE_TABLE = "sentence_table"

/**
 * Returns null when the collection is empty; null codes form their own group, and ties go to the
 * first-seen group.
 */
fun Collection<Sentence>.language(): String? =
    groupBy { it.languageCode }.maxByOrNull { it.value.size }?.key

fun Collection<Sentence>.toText() : String {
    return joinToString("\n\n") { sentence ->
        sentence.joinTimeToText()
    }
}
