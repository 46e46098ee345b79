// Stand-in for ML Kit's on-device language identifier (not served on Maven Central). It computes
// the language from the text itself: script statistics (kana -> ja, Han -> zh) and, for Latin
// script, the share of each language's most common short words. Below the confidence threshold,
// or with no letters at all, it answers "und" as ML Kit does.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LanguageIdentifier implements java.io.Closeable {
    public static final String UNDETERMINED_LANGUAGE_TAG = "und";

    private static final Map<String, Set<String>> COMMON_WORDS = new LinkedHashMap<>();

    static {
        put("en", "the of and to a in is it that was for on are with as i this be at you have not he but");
        put("fr", "le la les de des et est un une du que pas pour dans ce il je sur avec au qui");
        put("it", "il di che la e un una per non sono lo gli del della con ma questo anche ho");
        put("de", "der die und das ist nicht ein eine zu den mit von ich es auf sie auch dem sich");
        put("es", "el la de que y los las en un una es por con para no se del lo al");
        put("pt", "o a de que e os as um uma do da em para com não no na se por");
        put("id", "yang dan di ini itu dengan untuk tidak dari dalam akan ada saya ke juga");
        put("sv", "och att det som en är på för med inte jag av till den har var");
        put("pl", "i w nie na się jest to że z do jak co ale jest tak od");
        put("fi", "ja on ei se että hän oli mutta kun niin tämä ovat myös sen");
        put("da", "og det er at en til på med som for jeg ikke har af den");
        put("no", "og det er at en til på med som for jeg ikke har av den");
    }

    private static void put(String lang, String words) {
        COMMON_WORDS.put(lang, new HashSet<>(Arrays.asList(words.split(" "))));
    }

    private final float confidenceThreshold;

    LanguageIdentifier(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public Task<String> identifyLanguage(String text) {
        return Tasks.forResult(identify(text == null ? "" : text));
    }

    private String identify(String text) {
        int han = 0, kana = 0, hangul = 0, latin = 0, letters = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            letters++;
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN) han++;
            else if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) kana++;
            else if (script == Character.UnicodeScript.HANGUL) hangul++;
            else if (script == Character.UnicodeScript.LATIN) latin++;
        }
        if (letters == 0) return UNDETERMINED_LANGUAGE_TAG;
        if (kana > 0 && (kana + han) * 2 >= letters) return "ja";
        if (han * 2 >= letters) return "zh";
        if (hangul * 2 >= letters) return "ko";
        if (latin * 2 < letters) return UNDETERMINED_LANGUAGE_TAG;

        String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+");
        int total = 0;
        String best = UNDETERMINED_LANGUAGE_TAG;
        int bestHits = 0;
        for (String w : words) if (!w.isEmpty()) total++;
        for (Map.Entry<String, Set<String>> e : COMMON_WORDS.entrySet()) {
            int hits = 0;
            for (String w : words) if (e.getValue().contains(w)) hits++;
            if (hits > bestHits) {
                bestHits = hits;
                best = e.getKey();
            }
        }
        // Common words make up roughly a third to a half of running text; the share found,
        // scaled so that a third counts as full confidence, is this guess's confidence.
        float confidence = total == 0 ? 0f : Math.min(1f, bestHits * 3f / total);
        return confidence >= confidenceThreshold && bestHits > 0 ? best : UNDETERMINED_LANGUAGE_TAG;
    }

    @Override
    public void close() {
    }
}
