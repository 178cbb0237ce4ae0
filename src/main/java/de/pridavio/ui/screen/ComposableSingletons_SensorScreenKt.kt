package de.pridavio.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.pridavio.R
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorAvailability

/**
 * Lambdas held here are created once and shared, so every caller gets the same instance.
 */
object `ComposableSingletons$SensorScreenKt` {
    /**
     * Profile icon, announced to screen readers through the profile title string.
     */
    internal val `lambda$_940878923`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Person,
            contentDescription = stringResource(R.string.profile_title)
        )
    }

    // Preview content: every motion sensor reported as available.
    internal val `lambda$1446363677`: @Composable () -> Unit = {
        SensorScreen(
            state = SensorScreenState(availability = MotionSensor.entries.map { SensorAvailability(it, true, "Preview sensor") }),
            onStartTrip = {}, onStopTrip = {}
        )
    }
}
