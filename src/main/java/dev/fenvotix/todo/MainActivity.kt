/*
 * Hosts the whole app in one activity: it takes the shared services from the application object,
 * keeps the chosen theme mode as Compose state, draws the app body inside a Material theme that
 * matches it, and tells the sync engine when the activity becomes visible or hidden.
 */
package dev.fenvotix.todo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import ui.ApplySystemBarAppearance
import ui.LocalTheme
import ui.ThemeController
import ui.ThemeMode
import ui.ThemePrefs
import unnamed.AppBody

/** The single window: theme from [ThemePrefs] around the app body. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val services = TodoApp.from(this).services
        setContent {
            // Loaded once per composition; the controller below saves each change before setting
            // it, so a recreated activity loads the same mode back.
            var mode by remember { mutableStateOf(ThemePrefs.load()) }
            // SYSTEM follows the device theme.
            val dark = when (mode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            MaterialTheme(colors = if (dark) darkColors() else lightColors()) {
                // The window theme is light: the surface paints the theme's background.
                Surface(color = MaterialTheme.colors.background) {
                    // A mode change through this controller writes it to ThemePrefs and updates
                    // the state, which recomposes with the new dark flag.
                    CompositionLocalProvider(
                        LocalTheme provides ThemeController(mode) { ThemePrefs.save(it); mode = it },
                    ) {
                        ApplySystemBarAppearance(dark)
                        // AppBody returns a composable that is invoked at once.
                        AppBody(services, dark)()
                    }
                }
            }
        }
        // Summary and timer notifications need the permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // Sync is told the app is in the foreground from onStart until onStop.
        TodoApp.from(this).services.sync.setForeground(true)
    }

    override fun onStop() {
        TodoApp.from(this).services.sync.setForeground(false)
        super.onStop()
    }
}
