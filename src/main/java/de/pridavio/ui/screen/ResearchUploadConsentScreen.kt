/*
 * Shows a scrollable consent screen for research uploads and reports the user's choice through one
 * callback. A local showDetails flag expands or collapses a card that lists the collected data.
 * Each of the two buttons calls onDecision with GRANTED or DECLINED. The screen saves nothing
 * itself, so the caller decides what follows a decision.
 */
package de.pridavio.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.pridavio.R
import de.pridavio.ui.components.InfoSection
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.theme.AppDimensions
import de.pridavio.upload.ResearchUploadConsentDecision

@Composable
fun ResearchUploadConsentScreen(onDecision: (ResearchUploadConsentDecision) -> Unit) {
    // Uses remember rather than rememberSaveable, so the details start collapsed and snap back to
    // collapsed after a configuration change.
    var showDetails by remember { mutableStateOf(false) }
    // Modifier order matters here: the background comes before the insets padding so its color
    // fills behind the system bars, and scrolling sits inside the safe area with the inner padding
    // applied last.
    Column(modifier = Modifier
        .fillMaxSize()
        .background(MaterialTheme.colorScheme.background)
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = AppDimensions.screenHorizontalPadding, vertical = AppDimensions.screenVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(AppDimensions.itemSpacing)) {
        SectionHeader(stringResource(R.string.upload_consent_title), stringResource(R.string.upload_consent_purpose))
        // The progress lambda always returns 1f, so the bar is always drawn full.
        LinearProgressIndicator(progress = { 1f }, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary)
        SummaryCard(stringResource(R.string.upload_consent_voluntary_title)) {
            Text(stringResource(R.string.upload_consent_purpose))
            Text(stringResource(R.string.upload_consent_optional))
            Text(stringResource(R.string.upload_consent_declineable))
        }
        InfoSection(stringResource(R.string.upload_consent_route_warning), stringResource(R.string.upload_consent_gps_title), alternateCard = true)
        // One button both toggles the flag and swaps its label between the show and hide strings.
        TextButton(onClick = { showDetails = !showDetails }) { Text(stringResource(if (showDetails) R.string.upload_consent_hide_details else R.string.upload_consent_show_details)) }
        // The card is composed only while expanded, so collapsing removes it from the layout.
        if (showDetails) SummaryCard(stringResource(R.string.upload_consent_details_title)) {
            // Each resource ID becomes its own Text, in list order.
            listOf(R.string.upload_consent_data_samples, R.string.upload_consent_data_timestamps, R.string.upload_consent_data_gps, R.string.upload_consent_data_analysis_events, R.string.upload_consent_data_route_trace, R.string.upload_consent_data_metadata, R.string.upload_consent_data_not_collected).forEach { Text(stringResource(it)) }
            Text(stringResource(R.string.upload_consent_not_collected))
        }
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppDimensions.compactSpacing)) {
            // Neither button is disabled after a tap, so repeated taps call onDecision again each
            // time.
            SecondaryAction(stringResource(R.string.upload_consent_allow), onClick = { onDecision(ResearchUploadConsentDecision.GRANTED) })
            SecondaryAction(stringResource(R.string.upload_consent_decline), onClick = { onDecision(ResearchUploadConsentDecision.DECLINED) })
        }
    }
}
