package com.teltario.chatbotbackend

import java.util.Locale
import kotlin.math.sqrt

/**
 * What the host's stand-ins for the language-model apps (the chatbot backend, the semantic
 * service) compute from the text they get: an extractive summary (the sentences whose content
 * words recur most, kept in their order) and a word-for-word translation through a small glossary
 * (words it does not know pass unchanged). Every answer is computed from its input.
 */
object TextModels {
    private val STOP_WORDS = setOf(
        "the", "a", "an", "and", "or", "but", "of", "to", "in", "on", "at", "for", "with", "is", "are",
        "was", "were", "be", "it", "this", "that", "we", "you", "i", "they", "he", "she", "as", "by",
        "so", "then", "will", "can", "our", "your", "its", "from", "have", "has", "not", "do", "all",
    )

    private val GLOSSARY: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            "the" to "el", "a" to "un", "and" to "y", "of" to "de", "to" to "a", "in" to "en", "is" to "es",
            "we" to "nosotros", "will" to "vamos", "meeting" to "reunión", "project" to "proyecto",
            "budget" to "presupuesto", "team" to "equipo", "next" to "próxima", "week" to "semana",
            "report" to "informe", "plan" to "plan", "new" to "nuevo", "today" to "hoy", "for" to "para",
            "with" to "con", "on" to "sobre", "this" to "esto", "that" to "eso", "summary" to "resumen",
        ),
        "fr" to mapOf(
            "the" to "le", "a" to "un", "and" to "et", "of" to "de", "to" to "à", "in" to "dans", "is" to "est",
            "we" to "nous", "meeting" to "réunion", "project" to "projet", "budget" to "budget",
            "team" to "équipe", "next" to "prochaine", "week" to "semaine", "report" to "rapport",
        ),
        "de" to mapOf(
            "the" to "die", "a" to "ein", "and" to "und", "of" to "von", "to" to "zu", "in" to "in", "is" to "ist",
            "we" to "wir", "meeting" to "Besprechung", "project" to "Projekt", "budget" to "Budget",
            "team" to "Team", "next" to "nächste", "week" to "Woche", "report" to "Bericht",
        ),
    )

    val glossaryLanguages: Set<String> get() = GLOSSARY.keys

    private fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotBlank() }

    private fun sentences(text: String): List<String> =
        text.split('\n').flatMap { line -> line.split(Regex("(?<=[.!?。！？])\\s+")) }
            .map { it.trim() }.filter { it.isNotEmpty() }

    private fun contentWords(sentence: String) =
        sentence.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length > 2 && it !in STOP_WORDS }

    /** Sentences of [text] ranked by how often their content words recur in the whole text. */
    private fun ranked(text: String): List<Pair<Int, String>> {
        val all = sentences(text)
        val freq = all.flatMap(::contentWords).groupingBy { it }.eachCount()
        return all.withIndex()
            .sortedByDescending { (_, s) ->
                val cw = contentWords(s)
                if (cw.isEmpty()) 0.0 else cw.sumOf { freq[it] ?: 0 } / sqrt(cw.size.toDouble())
            }
            .map { it.index to it.value }
    }

    /** At most [maxWords] words of the best sentences, in text order; null when the text is too short. */
    fun shrink(text: String, maxWords: Int): String? {
        if (words(text).size < 8) return null
        val chosen = ArrayList<Pair<Int, String>>()
        var count = 0
        for (s in ranked(text)) {
            val n = words(s.second).size
            if (chosen.isNotEmpty() && count + n > maxWords) continue
            chosen += s
            count += n
        }
        val joined = chosen.sortedBy { it.first }.joinToString(" ") { it.second }
        return words(joined).take(maxOf(maxWords, 1)).joinToString(" ")
    }

    /** The [count] best sentences as "- " items, in text order; null when the text is too short. */
    fun items(text: String, count: Int): String? {
        if (words(text).size < 8) return null
        return ranked(text).take(count.coerceAtLeast(1)).sortedBy { it.first }.joinToString("\n") { "- ${it.second}" }
    }

    /** One item per 50 words of text (1 to 5). */
    fun itemsBySize(text: String): String? = items(text, (words(text).size / 50).coerceIn(1, 5))

    /** Each "[timestamp] text" line becomes "[timestamp]" and the best sentence of its text. */
    fun timestampedItems(text: String): String? {
        val lines = text.split('\n').filter { it.isNotBlank() }
        if (lines.isEmpty() || words(text).size < 8) return null
        return lines.mapNotNull { line ->
            val stamp = Regex("^\\s*\\[[\\d:.]+]").find(line)?.value?.trim() ?: return@mapNotNull null
            val rest = line.substringAfter(stamp).trim()
            val best = ranked(rest).firstOrNull()?.second ?: rest
            "$stamp $best"
        }.joinToString("\n")
    }

    fun title(text: String): String = words(ranked(text).firstOrNull()?.second ?: text).take(6).joinToString(" ")

    /** Each line word for word through the glossary into [target]; "[timestamp]" prefixes are kept. */
    fun translate(text: String, target: String): String =
        text.split('\n').joinToString("\n") { line ->
            val stamp = Regex("^\\s*\\[[\\d:.]+]\\s*").find(line)?.value ?: ""
            stamp + line.removePrefix(stamp).split(' ').joinToString(" ") { word -> translateWord(word, target) }
        }

    private fun translateWord(word: String, target: String): String {
        val core = word.trim { !it.isLetter() }
        if (core.isEmpty()) return word
        val found = GLOSSARY[target]?.get(core.lowercase(Locale.ROOT)) ?: return word
        val cased = if (core[0].isUpperCase()) found.replaceFirstChar { it.uppercase() } else found
        return word.replace(core, cased)
    }
}
