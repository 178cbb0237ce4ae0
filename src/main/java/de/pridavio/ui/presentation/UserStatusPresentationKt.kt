@file:JvmName("UserStatusPresentationKt")

package de.pridavio.ui.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Composable-only, so the string is resolved against the current configuration.
 */
@Composable
fun UserStatusPresentation.localizedLabel(): String = stringResource(labelRes)

@Composable
fun UserStatusPresentation.localizedExplanation(): String = stringResource(explanationRes)
