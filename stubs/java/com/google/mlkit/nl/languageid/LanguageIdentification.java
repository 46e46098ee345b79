// Stand-in for ML Kit's LanguageIdentification entry point (not served on Maven Central).
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
        return new LanguageIdentifier(options.confidenceThreshold);
    }

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier(0.5f);
    }
}
