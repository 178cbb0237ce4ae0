/*
 * Shows a language picker: optional title and description texts above a row of two selection
 * chips, German and English. The highlighted chip follows the controller's stored choice, or a
 * language derived from the device's first locale when none is stored. Tapping a chip passes that
 * language to the controller.
 */
package de.pridavio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.pridavio.R
import de.pridavio.settings.AppLanguage
import de.pridavio.settings.AppLanguageController

@Composable
fun LanguageSelector(
    showDescription: Boolean = true,
    showTitle: Boolean = true
) {
    val configuration = LocalConfiguration.current
    // The fallback applies only when the controller returns null. It is computed on each
    // composition and never passed to set.
    val language = AppLanguageController.selectedOrNull()
        ?: AppLanguage.initialForSystemLanguage(configuration.locales[0].language)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (showTitle) {
            Text(
                text = stringResource(R.string.language)
            )
        }
        if (showDescription) {
            Text(
                text = stringResource(R.string.language_description)
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The labels are literal strings rather than resources, so they read the same whatever
            // the app's locale.
            CockpitSelectionChip(
                label = { Text(text = "Deutsch") },
                selected = language == AppLanguage.GERMAN,
                onClick = { AppLanguageController.set(AppLanguage.GERMAN) }
            )
            CockpitSelectionChip(
                label = { Text(text = "English") },
                selected = language == AppLanguage.ENGLISH,
                onClick = { AppLanguageController.set(AppLanguage.ENGLISH) }
            )
        }
    }
}
