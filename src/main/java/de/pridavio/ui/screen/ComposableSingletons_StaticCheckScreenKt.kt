package de.pridavio.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.pridavio.R

object `ComposableSingletons$StaticCheckScreenKt` {
    /**
     * Needs a ColumnScope receiver, so it only runs inside a Column, where the placement text sits
     * above the duration note.
     */
    internal val `lambda$_1701632180`: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(R.string.static_check_place_phone))
        Text(text = stringResource(R.string.static_check_duration_note))
    }
}
