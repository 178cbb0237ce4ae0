/*
 * Exports one static sensor check through the exporter, writes the outcome into a caller-owned
 * MutableState message and passes the produced file to shareStaticZip. Any failure other than
 * cancellation becomes a message rather than an exception.
 */
package de.pridavio.ui.screen

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.pridavio.R
import de.pridavio.data.local.entity.StaticSensorCheckEntity
import de.pridavio.settings.AppExperienceMode
import de.pridavio.staticcheck.StaticCheckExporter
import kotlinx.coroutines.CancellationException

internal suspend fun exportStaticCheck(
    exporter: StaticCheckExporter,
    check: StaticSensorCheckEntity,
    resources: Resources,
    context: Context,
    experienceMode: AppExperienceMode,
    exportMessage: MutableState<String?>,
) {
    try {
        val file = exporter.export(check.id)
        exportMessage.value = resources.getString(R.string.export_success, file.name)
        shareStaticZip(context, file)
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed export by the catch
        // below.
        throw cancellation
    } catch (exception: Exception) {
        // USER mode shows a fixed localized text, while other modes show the raw exception
        // message.
        exportMessage.value =
            if (experienceMode == AppExperienceMode.USER) {
                resources.getString(R.string.static_export_failed)
            } else {
                "Export failed: ${exception.message}"
            }
    }
}
