/*
 * Builds the app's main screen, choosing between a full-screen focus view and the normal
 * navigation layout from the timer's active state and the minimized flag. The normal layout
 * switches on available width: at 520 dp or more it puts a sidebar, a draggable divider and the
 * content panel in a row, and below that it stacks the content panel above a bottom nav. The
 * sidebar, bottom nav and content panel all write the caller's dest and newProject states. The
 * divider changes the sidebar width state live while dragging and saves it only when the drag
 * stops. A floating timer bubble appears while the timer is active but minimized.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.Project
import dev.fenvotix.todo.pomodoro.TimerState
import ui.Dest
import ui.FocusScreen
import ui.Sidebar
import ui.TimerBubble

/**
 * Every MutableState here belongs to the caller, so its value survives when this layout swaps
 * branches or recomposes.
 */
@Composable
internal fun AppContent(
    services: AppServices,
    timer: State<TimerState>,
    minimized: MutableState<Boolean>,
    dark: Boolean,
    projectMap: Map<String, Project>,
    dest: MutableState<Dest>,
    newProject: MutableState<Boolean>,
    sidebarWidth: MutableState<Dp>
) {

                    // System bar and keyboard insets are applied once here, so both the focus
                    // screen and the normal layout stay inside them.
                    Box(
                        Modifier.fillMaxSize().systemBarsPadding().imePadding(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // 专注模式：全屏接管；否则正常界面 + 最小化气泡
                        if (timer.value.isActive && !minimized.value) {
                            // Keyed on services, so the callback is rebuilt only when the services
                            // instance changes. Minimizing pauses the pomodoro first and then sets
                            // the flag; if the paused timer still reports active, the bubble
                            // branch below takes over.
                            FocusScreen(services, onMinimize = remember(services) {
                                {
                                    services.pomodoro.pause(); minimized.value = true
                                }
                            })
                        } else {
                            // 宽窄布局切换：用容器实时宽度判断。
                            // 宽→左侧栏 + 右内容；窄→内容 + 底栏。
                            BoxWithConstraints(Modifier.fillMaxSize()) {
                                // maxWidth is the container's current width and is read again on
                                // each recomposition, so resizing switches layouts live. For
                                // example, 600 dp gives the wide layout and 400 dp the narrow one.
                                val wide = maxWidth >= 520.dp
                                if (wide) {
                                    Row(Modifier.fillMaxSize()) {
                                        // Picking a destination clears newProject, while
                                        // onNewProject goes to Dest.PROJECT and sets it, so the
                                        // content panel can tell the two apart.
                                        Sidebar(
                                            services = services,
                                            dest = dest.value,
                                            onSelect = { dest.value = it; newProject.value = false },
                                            onNewProject = {
                                                dest.value = Dest.PROJECT; newProject.value = true
                                            },
                                            dark = dark,
                                            modifier = Modifier.width(sidebarWidth.value)
                                        )
                                        // 分隔条：拖动调整栏宽，松手保存；双击复原。hover 高亮。
                                        val density = LocalDensity.current
                                        // The remembered source keeps hover tracking across
                                        // recompositions; hot is true while the pointer is over
                                        // the 5 dp strip.
                                        val hoverSource = remember { MutableInteractionSource() }
                                        val hot by hoverSource.collectIsHoveredAsState()
                                        val lineColor = if (hot) AccentHot else Sep
                                        Box(
                                            Modifier.fillMaxHeight().width(5.dp)
                                                .hoverable(hoverSource)
                                                .pointerInput(Unit) {
                                                    // pointerInput is keyed on Unit, so the tap detector
                                                    // is installed once and writes through the captured
                                                    // width state.
                                                    detectTapGestures(onDoubleTap = {
                                                        sidebarWidth.value = SIDEBAR_DEFAULT
                                                    })
                                                }
                                                .draggable(
                                                    orientation = Orientation.Horizontal,
                                                    state = rememberDraggableState { drag ->
                                                        val dp = drag / density.density
                                                        // Drag deltas arrive in pixels and are divided by
                                                        // density to get dp, then added to the width and
                                                        // clamped between SIDEBAR_MIN and SIDEBAR_MAX. For
                                                        // example, at density 2 a 40 px drag adds 20 dp, so
                                                        // 300 dp becomes 320 dp unless that exceeds the
                                                        // maximum.
                                                        sidebarWidth.value =
                                                            (sidebarWidth.value.value + dp)
                                                                .coerceIn(
                                                                    SIDEBAR_MIN.value,
                                                                    SIDEBAR_MAX.value
                                                                ).dp
                                                    },
                                                    onDragStopped = { persistSidebarWidth(sidebarWidth) }
                                                ),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // The visible line is centered in the 5 dp hit area
                                            // and grows from 1 dp to 3 dp while hovered, so the
                                            // grab target keeps the same size.
                                            Box(
                                                Modifier.fillMaxHeight().width(if (hot) 3.dp else 1.dp)
                                                    .background(lineColor)
                                            )
                                        }
                                        // weight(1f) gives the panel all the width left after the
                                        // sidebar and divider; the trailing lambda lets the panel
                                        // change the destination itself.
                                        ContentPanel(dest.value, services, newProject, Modifier.weight(1f)) { dest.value = it }
                                    }
                                } else {
                                    Column(Modifier.fillMaxSize()) {
                                        // The weighted box takes the height left after the bottom
                                        // nav is measured, which keeps the nav pinned to the
                                        // bottom.
                                        Box(Modifier.weight(1f)) {
                                            ContentPanel(dest.value, services, newProject, Modifier.fillMaxSize()) { dest.value = it }
                                        }
                                        // Selecting here also clears newProject, just like the
                                        // sidebar; BottomNav is given no new-project callback.
                                        BottomNav(
                                            dest = dest.value,
                                            onSelect = { dest.value = it; newProject.value = false },
                                            dark = dark
                                        )
                                    }
                                }
                            }
                        }

                        // 最小化悬浮气泡：专注中已退回主页时显示，点击恢复全屏
                        if (timer.value.isActive && minimized.value) {
                            // It is drawn after the main content in the same Box, so it sits on
                            // top in the bottom-start corner. Tapping only clears minimized, which
                            // brings back FocusScreen while the timer is active; it does not
                            // resume the timer.
                            TimerBubble(
                                services = services,
                                modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
                                onClick = remember { { minimized.value = false } }
                            )
                        }
                    }
}
