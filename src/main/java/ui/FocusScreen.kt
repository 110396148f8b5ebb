/*
 * Shows the running pomodoro for one task, as a full-screen focus view and as a small clickable
 * pill, and both read the timer's state flow from services.pomodoro. FocusScreen picks a label,
 * background tint, countdown and button set from the current phase. It also looks up the task and
 * its checklist flow. The buttons and checklist rows only call services.pomodoro or
 * services.taskChecklist, and the screen changes when the collected state or checklist flow emits
 * again. Both views format their remaining time with formatMmSs.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.pomodoro.PomodoroTimer
import dev.fenvotix.todo.pomodoro.TimerPhase
import kotlinx.coroutines.delay

/**
 * Full-screen focus/pomodoro mode.
 */
@Composable
fun FocusScreen(services: AppServices, onMinimize: () -> Unit = {}) {
    // Collecting the state flow recomposes the screen whenever the phase, task or timing fields
    // change, and every branch below switches on state.phase.
    val state by services.pomodoro.state.collectAsState()
    val taskId = state.taskId
    // The task is looked up again on every timer state change, so a finished interval's count
    // shows.
    val task = remember(taskId, state) { taskId?.let { services.tasks[it] } }
    // This is keyed on taskId alone, so the same flow survives ticks and phase changes and is
    // replaced only when the focused task changes. forTask is called even with no task, through
    // taskId.orEmpty().
    val checklistFlow = remember(taskId) { services.taskChecklist.forTask(taskId.orEmpty()) }
    // Because the initial value is empty, the checklist card stays hidden until the flow first
    // emits, since the card needs a non-empty list.
    val checklist by checklistFlow.collectAsState(initial = emptyList())

    // The countdowns are computed from this local clock value, because the timer state itself does
    // not change every second.
    var now by remember { mutableStateOf(services.time.nowMillis()) }
    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves. Each pass stores a fresh time and waits 1000 ms, so the countdown text recomposes
    // about once a second.
    LaunchedEffect(Unit) {
        while (true) { now = services.time.nowMillis(); delay(1000) }
    }

    // IDLE maps to an empty string, so the label Text keeps its place in the column but shows
    // nothing.
    val phaseLabel = when (state.phase) {
        TimerPhase.WORKING          -> "Работа"
        TimerPhase.PAUSED           -> "Пауза"
        TimerPhase.BREAK_SUGGESTED  -> "Интервал завершён"
        TimerPhase.BREAK            -> "Перерыв"
        TimerPhase.IDLE             -> ""
    }

    val isLight = MaterialTheme.colors.isLight
    // Each active phase picks one of two tints from the theme's isLight flag. BREAK and
    // BREAK_SUGGESTED share a tint, and IDLE falls back to the theme background.
    val backgroundColor = when (state.phase) {
        TimerPhase.WORKING         -> if (isLight) Color(0xFFEF9A9A) else Color(0xFF4E2A2A)
        TimerPhase.PAUSED          -> if (isLight) Color(0xFFE0E0E0) else Color(0xFF3A3A3A)
        TimerPhase.BREAK,
        TimerPhase.BREAK_SUGGESTED -> if (isLight) Color(0xFFA5D6A7) else Color(0xFF24422C)
        TimerPhase.IDLE            -> MaterialTheme.colors.background
    }

    Column(
        Modifier.fillMaxSize().background(backgroundColor).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Phase label
        Text(phaseLabel, color = MaterialTheme.colors.primary, style = MaterialTheme.typography.overline)
        // A Spacer with only top padding adds a fixed vertical gap, here 8 dp, between the label
        // and the title.
        Spacer(Modifier.padding(top = 8.dp))

        // Task title (with inline markdown)
        Text(
            inlineMarkdown(task?.title ?: "Задача"),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.h5,
        )
        Spacer(Modifier.padding(top = 12.dp))

        // Pomodoro progress row
        if (task != null) {
            // The row is shown only when the task lookup succeeded, and all four parts use the
            // same 60% alpha colour.
            val dim = MaterialTheme.colors.onSurface.copy(alpha = 0.6f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Оценка ", color = dim, style = MaterialTheme.typography.caption)
                // A null estimate is shown as a dash. The completed count below is always a
                // number.
                PomodoroLabel(
                    task.estimatedPomodoros?.toString() ?: "—",
                    style = MaterialTheme.typography.caption,
                    color = dim,
                )
                Text(
                    "   ·   Выполнено ",
                    color = dim,
                    style = MaterialTheme.typography.caption,
                )
                PomodoroLabel(
                    "${task.completedPomodoros}",
                    style = MaterialTheme.typography.caption,
                    color = dim,
                )
            }
        }

        Spacer(Modifier.padding(top = 24.dp))

        // Countdown (large)
        val countdown = when (state.phase) {
            // WORKING and PAUSED both use workRemaining with the ticking clock. BREAK uses
            // breakRemaining, and BREAK_SUGGESTED and IDLE show a dash instead of a time.
            TimerPhase.WORKING, TimerPhase.PAUSED ->
                formatMmSs(PomodoroTimer.workRemaining(state, now))
            TimerPhase.BREAK ->
                formatMmSs(PomodoroTimer.breakRemaining(state, now))
            else -> "—"
        }
        Text(
            countdown,
            fontSize = 64.sp,
            fontWeight = FontWeight.Light,
        )

        Spacer(Modifier.padding(top = 24.dp))

        // Action buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The filled Button marks the main action of each phase: Stop while working, Resume
            // while paused, Start break when a break is offered. BREAK offers only skipping, and
            // IDLE shows no buttons.
            when (state.phase) {
                TimerPhase.WORKING -> {
                    OutlinedButton(onClick = { services.pomodoro.pause() }) {
                        // Outlined buttons set the icon tint to onSurface and the text to
                        // LocalContentColor, so their content keeps the surface colour rather than
                        // the primary one.
                        Icon(Icons.Default.Pause, null, Modifier.size(18.dp), tint = MaterialTheme.colors.onSurface)
                        Spacer(Modifier.size(6.dp))
                        Text("Пауза", color = LocalContentColor.current)
                    }
                    Button(onClick = { services.pomodoro.stop() }) {
                        Icon(Icons.Default.Stop, null, Modifier.size(18.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("Стоп")
                    }
                }
                TimerPhase.PAUSED -> {
                    Button(onClick = { services.pomodoro.resume() }) {
                        Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("Продолжить")
                    }
                    OutlinedButton(onClick = { services.pomodoro.stop() }) {
                        Icon(Icons.Default.Stop, null, Modifier.size(18.dp), tint = MaterialTheme.colors.onSurface)
                        Spacer(Modifier.size(6.dp))
                        Text("Стоп", color = LocalContentColor.current)
                    }
                }
                TimerPhase.BREAK_SUGGESTED -> {
                    Button(onClick = { services.pomodoro.startBreak() }) {
                        Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("Начать перерыв")
                    }
                    // skipBreak is wired both here, where the break is only suggested, and in
                    // BREAK, so one call serves both the declined and the running break.
                    OutlinedButton(onClick = { services.pomodoro.skipBreak() }) {
                        Text("Пропустить", color = LocalContentColor.current)
                    }
                }
                TimerPhase.BREAK -> {
                    OutlinedButton(onClick = { services.pomodoro.skipBreak() }) {
                        Icon(Icons.Default.SkipNext, null, Modifier.size(18.dp), tint = MaterialTheme.colors.onSurface)
                        Spacer(Modifier.size(6.dp))
                        Text("Пропустить перерыв", color = LocalContentColor.current)
                    }
                }
                TimerPhase.IDLE -> {}
            }
        }

        // Minimize button — only during active work/pause
        if (state.phase == TimerPhase.WORKING || state.phase == TimerPhase.PAUSED) {
            // The minimize control exists only in WORKING and PAUSED. With the default onMinimize,
            // clicking it does nothing.
            Spacer(Modifier.padding(top = 12.dp))
            TextButton(onClick = onMinimize) {
                Icon(
                    Icons.Default.KeyboardArrowUp,
                    null,
                    Modifier.size(16.dp),
                )
                Spacer(Modifier.size(4.dp))
                Text("Свернуть")
            }
        }

        // Subtask checklist (if task has items)
        if (checklist.isNotEmpty()) {
            Spacer(Modifier.padding(top = 28.dp))
            // Only completed items are counted for the header, so 2 checked out of 5 items reads
            // as 2/5.
            val done = checklist.count { it.completed }
            // widthIn(max = 420.dp) comes before fillMaxWidth, so the card fills narrow screens
            // but stops at 420 dp on wide ones.
            Surface(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colors.surface,
                elevation = 3.dp,
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    Text(
                        "Чек-лист · $done/${checklist.size}",
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.overline,
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                    )
                    // Both the row click and the checkbox call toggle(item.id). The box shows only
                    // item.completed, so it flips once the checklist flow emits the changed item.
                    checklist.forEach { item ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { services.taskChecklist.toggle(item.id) }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = item.completed,
                                onCheckedChange = { services.taskChecklist.toggle(item.id) },
                            )
                            Spacer(Modifier.width(4.dp))
                            // Completed items are drawn struck through, at normal weight and 45%
                            // alpha. Open items use medium weight and full onSurface colour.
                            Text(
                                item.title,
                                style = MaterialTheme.typography.body1,
                                fontWeight = if (item.completed) FontWeight.Normal else FontWeight.Medium,
                                textDecoration = if (item.completed) TextDecoration.LineThrough else null,
                                color = if (item.completed) MaterialTheme.colors.onSurface.copy(alpha = 0.45f) else MaterialTheme.colors.onSurface,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Compact pill shown while a pomodoro is active.
 */
@Composable
fun TimerBubble(services: AppServices, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val state by services.pomodoro.state.collectAsState()
    // When the state is not active, the composable returns before drawing anything, so callers can
    // place it unconditionally.
    if (!state.isActive) return

    val taskId = state.taskId
    // The title is read once per taskId and is not refreshed on later state changes for the same
    // task. A missing task gives null and the fallback text below.
    val taskTitle = remember(taskId) { taskId?.let { services.tasks[it]?.title } }
    // The time is read directly during composition, with no ticking loop here, so the pill's
    // countdown changes only when this composable recomposes.
    val now = services.time.nowMillis()
    // The pill always uses workRemaining, whatever the active phase is.
    val countdown = formatMmSs(PomodoroTimer.workRemaining(state, now))

    // The whole surface is clickable and forwards to the caller's onClick.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colors.primary,
        elevation = 6.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "🍅 $countdown ⏸",
                color = MaterialTheme.colors.onPrimary,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(8.dp))
            // The title is limited to one line of at most 160 dp and ends in an ellipsis when
            // longer.
            Text(
                taskTitle ?: "Помидор",
                color = MaterialTheme.colors.onPrimary.copy(alpha = 0.9f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 160.dp),
            )
        }
    }
}

/**
 * Integer division drops the leftover milliseconds, so 125999 ms becomes 125 s and then "02:05".
 * padStart only adds zeros, so 6000000 ms becomes 100 minutes and prints "100:00".
 */
private fun formatMmSs(ms: Long): String {
    val totalSeconds = (ms / 1000).toInt()
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
}
