/*
 * Holds a status as two string resource ids and a tone, and resolves them to text only inside
 * composition through stringResource.
 */
package de.pridavio.ui.presentation

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

data class UserStatusPresentation(
    @param:StringRes val labelRes: Int,
    @param:StringRes val explanationRes: Int,
    val tone: PresentationTone,
)

@Composable
fun UserStatusPresentation.localizedLabel(): String = stringResource(labelRes)

@Composable
fun UserStatusPresentation.localizedExplanation(): String = stringResource(explanationRes)
