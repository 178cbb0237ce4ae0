package de.pridavio.ui.screen

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.pridavio.ui.theme.PridaVioTheme
import org.robolectric.Shadows.shadowOf

/** Shows one screen's content in the app's theme, in a plain activity that Robolectric is told of. */
fun showInActivity(content: @Composable () -> Unit) {
    val context = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { PridaVioTheme(content) } }
}
