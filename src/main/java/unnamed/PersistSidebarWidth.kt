/*
 * Saves the current sidebar width in dp to layout preferences when a divider drag ends.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import ui.LayoutPrefs

internal suspend fun persistSidebarWidth(sidebarWidth: MutableState<Dp>) {
    LayoutPrefs.saveSidebarWidth(sidebarWidth.value.value)
}
