/*
 * Builds the top-level window layout from the width measured by a BoxWithConstraints caller. All
 * shared state lives in MutableState holders the caller owns: children write `dest`, `newProject`
 * and `sidebarWidth` through callbacks, and the caller's recomposition redraws this content. The
 * sidebar width changes only through the divider drag, clamped to SIDEBAR_MIN..SIDEBAR_MAX.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.Project

import ui.Dest
import ui.Sidebar

/**
 * Window content: below 600 dp the narrow layout, otherwise the sidebar, a draggable divider and
 * the main content.
 */
@Composable
internal fun AppBoxWithConstraintsContent(
    services: AppServices,
    dark: Boolean,
    projectMap: Map<String, Project>,
    dest: MutableState<Dest>,
    newProject: MutableState<Boolean>,
    sidebarWidth: MutableState<Dp>
): @Composable BoxWithConstraintsScope.() -> Unit {
    // The lambda is returned rather than run, so `maxWidth` comes from the caller's
    // BoxWithConstraints and the choice is re-made whenever constraints change.
    return {
        // The comparison is strict, so a window of exactly 600 dp gets the wide layout.
        val narrow = maxWidth < 600.dp
        if (narrow) {
            NarrowLayout(
                services = services,
                dark = dark,
                dest = dest.value,
                projects = projectMap,
                onSelect = { dest.value = it },
                onNewProject = { newProject.value = true },
                onShowFull = { dest.value = Dest.Today }
            )
        } else {
            // Density is read here in composition because the drag callback below runs outside it
            // and gets its deltas in pixels.
            val density = LocalDensity.current
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The sidebar width is read from state, so each drag delta recomposes the sidebar
                // at its new width.
                Sidebar(
                    services = services,
                    dest = dest.value,
                    dark = dark,
                    onSelect = { dest.value = it },
                    onNewProject = { newProject.value = true },
                    modifier = Modifier.width(sidebarWidth.value)
                )
                // Draggable divider
                val dividerState = rememberDraggableState { delta ->
                    sidebarWidth.value = (sidebarWidth.value + with(density) { delta.toDp() }).coerceIn(SIDEBAR_MIN, SIDEBAR_MAX)
                }
                // This 8 dp box is the drag handle. At density 2, a 20 px drag adds 10 dp, so a
                // 240 dp sidebar becomes 250 dp before clamping. Clamping again on drag stop keeps
                // the final width in range.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .width(8.dp)
                        .draggable(
                            state = dividerState,
                            orientation = Orientation.Horizontal,
                            onDragStopped = {
                                sidebarWidth.value = sidebarWidth.value.coerceIn(SIDEBAR_MIN, SIDEBAR_MAX)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The visible 1 dp line sits centred in the wider handle and uses the theme's
                    // onSurface colour at 12% alpha.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .width(1.dp)
                            .background(MaterialTheme.colors.onSurface.copy(alpha = 0.12f))
                    )
                }
                // `weight(1f)` gives the main area all width left after the sidebar and divider. A
                // 1000 dp window with a 240 dp sidebar leaves 752 dp, or 720 dp after padding.
                Box(Modifier.weight(1f).fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopStart) {
                    MainContent(
                        services = services,
                        dark = dark,
                        dest = dest.value,
                        onSelect = { dest.value = it },
                        onShowFull = { dest.value = Dest.Today }
                    )
                }
            }
        }
    }
}
