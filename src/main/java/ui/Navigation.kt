/*
 * Declares the window's destinations as a sealed hierarchy, the icon set used by the navigation
 * items, and the composition local that carries the theme controller. Each fixed screen is a
 * singleton object. Only a project screen carries data: the project id.
 */
package ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.automirrored.outlined.EventNote
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Today
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.vector.ImageVector

/** Экраны окна. PROJECT — пока создаётся новый проект. */
sealed class Dest {
    /**
     * The objects are singletons, so a when over Dest can match them by identity.
     */
    object Dashboard : Dest()
    object Today : Dest()
    object Inbox : Dest()
    object Plan : Dest()
    object Someday : Dest()
    object Archive : Dest()
    object Cycle : Dest()
    object Habits : Dest()
    object Settings : Dest()
    /**
     * This object has no id, which keeps it apart from every Project destination.
     */
    object PROJECT : Dest()
    /**
     * As a data class it compares by id, so two Project values with the same id count as the same
     * destination.
     */
    data class Project(val id: String) : Dest()
}

/** Иконки пунктов сайдбара и нижней панели. */
object NavIcons {
    /**
     * Each getter returns the library icon on every read, and the object itself stores nothing.
     */
    val dashboard: ImageVector get() = Icons.Outlined.Dashboard
    val today: ImageVector get() = Icons.Outlined.Today
    val inbox: ImageVector get() = Icons.Outlined.Inbox
    val plan: ImageVector get() = Icons.AutoMirrored.Outlined.EventNote
    val someday: ImageVector get() = Icons.Outlined.HourglassEmpty
    val archive: ImageVector get() = Icons.Outlined.Archive
    val add: ImageVector get() = Icons.Outlined.Add
    val cycle: ImageVector get() = Icons.Outlined.Autorenew
    val habits: ImageVector get() = Icons.Outlined.TaskAlt
    val settings: ImageVector get() = Icons.Outlined.Settings
}

/** Текущая тема и её смена; без провайдера — системная, смена ничего не делает. */
val LocalTheme = staticCompositionLocalOf<ThemeController> { ThemeController(ThemeMode.SYSTEM) {} }
