/*
 * Lists the supported UI languages with their language tags, and every unmatched input resolves to
 * ENGLISH.
 */
package de.pridavio.settings

enum class AppLanguage(
    val languageTag: String,
) {
    ENGLISH("en"),
    GERMAN("de"),
    ;

    companion object {
        /**
         * Expects a bare code, so "de-DE" does not match and yields ENGLISH.
         */
        fun initialForSystemLanguage(language: String?): AppLanguage =
            if (language.equals("de", ignoreCase = true)) GERMAN else ENGLISH

        /**
         * Compares only the part before '-', so "de-AT" gives GERMAN, while null gives ENGLISH.
         */
        fun fromLanguageTag(languageTag: String?): AppLanguage =
            if (languageTag?.substringBefore('-').equals("de", ignoreCase = true)) GERMAN else ENGLISH
    }
}
