/*
 * Applies and reads the per-app locale through AppCompat and converts between AppLanguage and the
 * first locale in the application list.
 */
package de.pridavio.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppLanguageController {
    fun set(language: AppLanguage) {
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(language.languageTag),
        )
    }

    /**
     * An empty application locale list yields null, meaning no app-specific language is set, and
     * only the first locale is considered.
     */
    fun selectedOrNull(): AppLanguage? =
        AppCompatDelegate.getApplicationLocales()[0]
            ?.toLanguageTag()
            ?.let(AppLanguage::fromLanguageTag)
}
