/*
 * Renders the day view and a dashboard view of tasks, cycles and habits in Compose. Each screen
 * collects flows from AppServices into state and rebuilds its column whenever one of them emits,
 * and user actions go straight back to service calls. Today tasks are grouped by DaySection, and
 * ReorderableQueue draws each group. The queue keeps a local copy of its list and reorders it
 * under the finger while dragging. Only on release does it hand the new id order to reorderWithin,
 * which merges it with the other sections before making a single reorder call. The dashboard shows
 * flat collapsible sections, the active cycle and today's habits.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.CycleCalendar
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.PlanTarget
import dev.fenvotix.todo.model.Pomodoro
import dev.fenvotix.todo.model.Task
import kotlinx.datetime.LocalDate

// The today screen: gathers the day's data, lays out the stats, the quick-add field and the task sections.
@Composable
fun TodayScreen(services: AppServices, dark: Boolean) {
    // The flow is built once and seeded with the service's current date, so the heading is right
    // on the first frame. Later date changes reach the keyed values below.
    val date by remember { services.today.dateFlow() }.collectAsState(services.today.date)
    val tasks by remember { services.today.todayList() }.collectAsState(emptyList())
    val completed by remember { services.today.completed() }.collectAsState(emptyList())
    // Keyed on date, so a new day drops the old count flow and starts counting sessions for the
    // new date. The other flows here are unkeyed and are built only once.
    val donePomodoros by remember(date) { services.sessions.countOnDateFlow(date) }.collectAsState(0L)
    val estimateSum by remember { services.today.dayEstimate() }.collectAsState(0)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(formatRuFull(date), style = MaterialTheme.typography.h5, modifier = Modifier.padding(bottom = 12.dp))

        val todayDone = completed.size
        // The stats block is left out entirely when there is no estimate, no sessions and nothing
        // completed. Within it, the planned line also needs estimateSum above zero, while the done
        // line shows whenever the block does.
        if (estimateSum > 0 || donePomodoros > 0L || todayDone > 0) {
            val tertiary = MaterialTheme.colors.onBackground.copy(alpha = 0.6f)
            Column(Modifier.padding(bottom = 12.dp)) {
                if (estimateSum > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Запланировано ", style = MaterialTheme.typography.caption, color = tertiary)
                        PomodoroLabel(estimateSum.toString())
                        Text(
                            "  ·  ≈ ${Pomodoro.formatDuration(Pomodoro.estimateMinutes(estimateSum))}",
                            style = MaterialTheme.typography.caption,
                            color = tertiary,
                        )
                    }
                    Spacer(Modifier.height(2.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Выполнено ", style = MaterialTheme.typography.caption, color = tertiary)
                    PomodoroLabel(donePomodoros.toString())
                    Text(
                        "  ·  закрыто задач $todayDone",
                        style = MaterialTheme.typography.caption,
                        color = tertiary,
                    )
                }
            }
        }

        // QuickAdd only hands over trimmed, non-blank text, so add never receives a
        // whitespace-only title.
        QuickAdd { services.today.add(it) }

        // groupBy keeps each task's relative order from the today list, so each section's queue
        // starts in service order.
        val bySection = tasks.groupBy { it.section }
        val urgent = bySection[DaySection.URGENT].orEmpty()
        val day = bySection[DaySection.DAY].orEmpty()
        val evening = bySection[DaySection.EVENING].orEmpty()
        // Read from LayoutPrefs once, on first composition. The toggle below writes every change
        // back, so the collapsed state survives restarts.
        var eveningCollapsed by remember { mutableStateOf(LayoutPrefs.loadEveningCollapsed()) }

        if (urgent.isNotEmpty()) {
            DaySectionHeader("Влёт", urgent)
            sectionQueue(dark, bySection, services, DaySection.URGENT, urgent)
        }
        // The day header only serves to set day tasks apart from another visible section. When day
        // tasks are the only ones, they are shown without a header.
        if (day.isNotEmpty() && (urgent.isNotEmpty() || evening.isNotEmpty())) {
            DaySectionHeader("Сегодня", day)
        }
        // Called even when day is empty, so the day queue is always part of the layout.
        sectionQueue(dark, bySection, services, DaySection.DAY, day)
        if (evening.isNotEmpty()) {
            DaySectionHeader(
                title = "Сегодня вечером",
                tasks = evening,
                collapsed = eveningCollapsed,
                onToggle = { eveningCollapsed = !eveningCollapsed; LayoutPrefs.saveEveningCollapsed(eveningCollapsed) },
            )
            // While collapsed, the evening queue leaves composition and its local drag state is
            // dropped. On expand, that state is rebuilt from evening.
            if (!eveningCollapsed) sectionQueue(dark, bySection, services, DaySection.EVENING, evening)
        }

        if (completed.isNotEmpty()) {
            CompletedBlock(
                tasks = completed,
                dark = dark,
                onUncheck = { id -> services.today.setCompleted(id, false) }, // передаю явно completed=false, не инверсию.
            )
        }
    }
}

/**
 * Fixed height of a queue row. The drag code converts it to pixels and uses it as the distance
 * that moves a row by one slot, so rows must really be this tall for swaps to track the finger.
 */
private val ROW_HEIGHT = 56.dp

// ─── Screen ──────────────────────────────────────────────────────────────────

private fun reorderWithin(
    services: AppServices,
    bySection: Map<DaySection, List<Task>>,
    section: DaySection,
    ids: List<String>,
) {
    // Reordering is confined to a section: rebuild the full order from
    // the untouched sections plus this section's new sequence.
    val merged = DaySection.entries.flatMap { if (it == section) ids else bySection[it].orEmpty().map { t -> t.id } }
    // Example: if entries are URGENT, DAY, EVENING in that order, with urgent [a], day [b, c] and
    // evening [d], a drag within DAY passes [c, b] and the result is [a, c, b, d]. A section with
    // no tasks in bySection adds nothing.
    services.today.reorder(merged)
}

/**
 * Binds the section and the current grouping into the reorder callback, so a queue only ever
 * reorders its own section. The other callbacks go straight to services.today.
 */
@Composable
private fun sectionQueue(
    dark: Boolean,
    bySection: Map<DaySection, List<Task>>,
    services: AppServices,
    section: DaySection,
    list: List<Task>,
) = ReorderableQueue(
    list,
    dark,
    { reorderWithin(services, bySection, section, it) },
    { id, completed -> services.today.setCompleted(id, completed) },
    { id, target -> services.today.schedule(id, target) },
    { id -> services.today.delete(id) },
)

// Dashboard screen: collects the day's task flows, shows the date heading and the
// cycle and habits blocks, and lays out the four task sections in a scrollable column.
@Composable
fun DashboardScreen(services: AppServices, dark: Boolean, onNavigate: (Dest) -> Unit = {}) {
    val date by remember { services.today.dateFlow() }.collectAsState(services.today.date)
    // Reparsed only when the date string changes. LocalDate.parse expects an ISO yyyy-MM-dd string
    // and throws on anything else.
    val today = remember(date) { LocalDate.parse(date) }
    val yesterdayDone by remember { services.today.completedYesterday() }
        .collectAsState(emptyList())
    val overdue by remember { services.today.overdue() }.collectAsState(emptyList())
    val todayTasks by remember { services.today.queue() }.collectAsState(emptyList())
    val inbox by remember { services.today.inbox() }.collectAsState(emptyList())

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    ) {
        Text(
            formatRuFull(date),
            style = MaterialTheme.typography.h5,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Both blocks navigate through onNavigate, which defaults to a no-op, so taps do nothing
        // unless a handler is passed.
        CycleBlock(services, today) { onNavigate(Dest.Cycle) }
        Divider(Modifier.padding(vertical = 12.dp))

        HabitsBlock(services = services, date = date, dark = dark) { onNavigate(Dest.Habits) }
        Divider(Modifier.padding(vertical = 12.dp))

        // 1. completed yesterday — collapsed
        DashboardSection("Выполнено вчера", yesterdayDone, dark, services, startExpanded = false)
        // 2. needs doing (overdue) — expanded and error-accented
        DashboardSection("Нужно делать?", overdue, dark, services, startExpanded = true, accentError = true)
        // 3. today
        DashboardSection("Сегодня", todayTasks, dark, services, startExpanded = true)
        // 4. inbox — expanded
        DashboardSection("Входящие", inbox, dark, services, startExpanded = true)
    }
}

@Composable
private fun DashboardSection(
    title: String,
    tasks: List<Task>,
    dark: Boolean,
    services: AppServices,
    startExpanded: Boolean,
    accentError: Boolean = false,
) {
    // startExpanded is read only on first composition, so later changes to the argument don't
    // reset a section the user has toggled. State is held per call position, which gives the four
    // sections independent flags.
    var expanded by remember { mutableStateOf(startExpanded) }
    Row(
        Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            (if (expanded) "▼" else "▶") + " " + title,
            color = if (accentError && tasks.isNotEmpty()) MaterialTheme.colors.error else MaterialTheme.colors.onBackground,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.subtitle2,
            modifier = Modifier.weight(1f),
        )
        Text(
            "${tasks.size}",
            color = MaterialTheme.colors.onBackground.copy(alpha = 0.5f),
            style = MaterialTheme.typography.caption,
        )
    }
    if (expanded) {
        if (tasks.isEmpty()) {
            Text(
                "Пусто",
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.4f),
                style = MaterialTheme.typography.caption,
                modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            )
        } else {
            // Each callback is remembered with services and task as keys, so a row gets a new
            // lambda only when its task value changes. These rows call services.tasks.
            tasks.forEach { task ->
                val onToggle: (Boolean) -> Unit = remember(services, task) {
                    { isCompleted -> services.tasks.setCompleted(task.id, isCompleted) }
                }
                val onSchedule: (PlanTarget) -> Unit = remember(services, task) {
                    { target -> services.tasks.schedule(task.id, target) }
                }
                val onDelete: () -> Unit = remember(services, task) {
                    { services.tasks.delete(task.id) }
                }
                TaskRow(
                    task,
                    dark,
                    modifier = Modifier.fillMaxWidth(),
                    onToggle = onToggle,
                    onPlan = onSchedule,
                    onDelete = onDelete,
                )
                Divider()
            }
        }
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
internal fun HabitMark(done: Boolean, accent: Color) {
    // Done draws a filled accent circle with a white check, and not done draws an outlined circle.
    // Both are 22 dp, so the row keeps its layout when toggled.
    if (done) {
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            Text("✓", color = Color.White, style = MaterialTheme.typography.caption)
        }
    } else {
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .border(1.5.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.35f), CircleShape),
        )
    }
}

@Composable
internal fun QuickAdd(onAdd: (String) -> Unit) {
    var input by remember { mutableStateOf(TextFieldValue("")) }
    // The text is trimmed before the check, so whitespace-only input is ignored and the field
    // keeps what was typed. After a successful add the field is replaced with an empty value,
    // which also resets the selection.
    fun submit() {
        val trimmed = input.text.trim()
        if (trimmed.isNotEmpty()) {
            onAdd(trimmed)
            input = TextFieldValue("")
        }
    }
    OutlinedTextField(
        value = input,
        onValueChange = { input = it },
        modifier = Modifier.fillMaxWidth().editShortcuts(input) { input = it },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submit() }),
        placeholder = { Text(Strings.addTodoHint) },
    )
}

// Draws the header row of a day section, with its title, the
// summed pomodoro estimate and the task count.
@Composable
private fun DaySectionHeader(
    title: String,
    tasks: List<Task>,
    collapsed: Boolean = false,
    onToggle: (() -> Unit)? = null,
) {
    val muted = MaterialTheme.colors.onBackground.copy(alpha = 0.6f)
    // Sums the estimates of exactly the tasks passed in, so a collapsed evening section still
    // shows its full total.
    val pomodori = Pomodoro.sumEstimates(tasks)
    // Only collapsible sections show the expand/collapse arrow
    val labelBase =
        if (onToggle != null) (if (collapsed) "▶ $title" else "▼ $title") else title
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onToggle != null) it.clickable(onClick = onToggle) else it }
            .padding(top = 12.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            labelBase,
            style = MaterialTheme.typography.subtitle2,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        // Example: with pomodori 3 the row shows 3, then the duration formatted from
        // Pomodoro.estimateMinutes(3), then the task count. With 0, only the task count is shown.
        if (pomodori > 0) {
            PomodoroLabel("$pomodori", color = muted)
            Text(
                "  ·  ≈ ${Pomodoro.formatDuration(Pomodoro.estimateMinutes(pomodori))}  ·  ",
                style = MaterialTheme.typography.caption,
                color = muted,
            )
        }
        Text(
            "${tasks.size}",
            style = MaterialTheme.typography.caption,
            color = muted,
        )
    }
}

@Composable
private fun ReorderableQueue(
    tasks: List<Task>,
    dark: Boolean,
    onReorder: (List<String>) -> Unit,
    onToggle: (String, Boolean) -> Unit,
    onPlan: (String, PlanTarget) -> Unit,
    onDelete: (String) -> Unit
) {
    // Local, observable copy of the displayed order. Drags mutate it directly so rows move at
    // once, and onReorder only learns the final order on release.
    val items = remember { mutableStateListOf<Task>() }
    val draggingId = remember { mutableStateOf<String?>(null) }
    // Vertical offset in pixels of the dragged row from its current slot. Each swap moves the row
    // one slot and subtracts a row height, so between swaps the offset stays within about one row.
    val accum = remember { mutableStateOf(0f) }
    // Recomputed from the current density so drag thresholds match ROW_HEIGHT as drawn.
    val rowPx = with(LocalDensity.current) { ROW_HEIGHT.toPx() }

    // Keep the local order while a drag is in progress.
    LaunchedEffect(tasks) {
        // A list arriving mid-drag is skipped so it can't undo swaps under the finger, and the
        // next change of tasks refills items. Because the effect runs after composition, the first
        // frame draws an empty queue.
        if (draggingId.value == null) {
            items.clear()
            items.addAll(tasks)
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        items.forEach { task ->
            key(task.id) {
                val isDragging = task.id == draggingId.value
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ROW_HEIGHT)
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer { translationY = if (isDragging) accum.value else 0f }
                        .background(if (isDragging) MaterialTheme.colors.onSurface.copy(alpha = 0.10f) else Color.Transparent),
                    contentAlignment = Alignment.CenterStart
                ) {
                    TaskRow(
                        task = task,
                        dark = dark,
                        modifier = Modifier.fillMaxWidth(),
                        onToggle = { onToggle(task.id, it) },
                        onPlan = { onPlan(task.id, it) },
                        onDelete = { onDelete(task.id) },
                        dragHandle = {
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .width(36.dp)
                                    .pointerInput(task.id) {
                                        // Start resets accum so each drag is measured from the
                                        // row's slot. End clears the drag and reports the whole
                                        // queue's id order through onReorder. Cancel clears the
                                        // drag without calling onReorder.
                                        detectDragGestures(
                                            onDragStart = { draggingId.value = task.id; accum.value = 0f },
                                            onDrag = { change, drag ->
                                                change.consume()
                                                accum.value += drag.y
                                                var current = items.indexOfFirst { t -> t.id == (draggingId.value ?: return@detectDragGestures) }
                                                if (current < 0) return@detectDragGestures
                                                while (accum.value > rowPx && current < items.size - 1) {
                                                    // Example: at density 2, rowPx is 112. A drag that
                                                    // reaches accum 250 swaps down twice and ends two
                                                    // slots lower with 26 px of offset left. At the last
                                                    // index the loop stops and accum keeps growing, so
                                                    // the row simply follows the finger.
                                                    accum.value -= rowPx
                                                    swap(items, current, current + 1)
                                                    current++
                                                }
                                                while (accum.value < -rowPx && current > 0) {
                                                    // Mirror of the downward loop: each full row of
                                                    // upward offset moves the task one slot up, and the
                                                    // loop stops at index 0.
                                                    accum.value += rowPx
                                                    swap(items, current, current - 1)
                                                    current--
                                                }
                                            },
                                            onDragEnd = {
                                                draggingId.value = null
                                                accum.value = 0f
                                                onReorder(items.map { t -> t.id })
                                            },
                                            onDragCancel = { draggingId.value = null; accum.value = 0f }
                                        )
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text("\u2261", style = MaterialTheme.typography.h6)
                            }
                        }
                    )
                }
                Divider()
            }
        }
    }
}

/**
 * Swaps in place. On a snapshot state list each assignment is a recorded change, so the queue
 * recomposes in the new order.
 */
private fun swap(list: MutableList<Task>, a: Int, b: Int) {
    val t = list[a]; list[a] = list[b]; list[b] = t
}

// Collapsible list of completed tasks; checking a row off again calls onUncheck with its id.
@Composable
private fun CompletedBlock(tasks: List<Task>, dark: Boolean, onUncheck: (String) -> Unit) {
    // Starts collapsed each time the block enters composition, and it leaves composition whenever
    // completed is empty.
    var expanded by remember { mutableStateOf(false) }
    Spacer(Modifier.height(12.dp))
    Text(
        (if (expanded) "▼" else "▶") + " Выполнено · " + tasks.size,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded }
            .padding(vertical = 8.dp),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.subtitle2
    )
    if (expanded) {
        tasks.forEach { task ->
            TaskRow(task, dark, Modifier.fillMaxWidth(), { onUncheck(task.id) })
        }
    }
}

@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        style = MaterialTheme.typography.subtitle2,
        color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun CycleBlock(services: AppServices, today: LocalDate, onOpen: () -> Unit) {
    // Seeded with activeNow, so the first frame shows the current cycle rather than the empty
    // prompt.
    val cycle by services.cycles.active().collectAsState(services.cycles.activeNow())
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        // Copied to a local val so the null check smart-casts, since a delegated property can't be
        // smart-cast.
        val c = cycle
        if (c != null) {
            // CycleCalendar.displayWeek derives the week from the cycle's start date and today,
            // and it is shown against a fixed 12.
            val week = CycleCalendar.displayWeek(LocalDate.parse(c.startDate), today)
            Text("🎯 НЕДЕЛЯ $week / 12", style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.Medium)
            Text(c.title, style = MaterialTheme.typography.caption, color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f))
        } else {
            Text("🎯 12 НЕДЕЛЬ", style = MaterialTheme.typography.subtitle2, color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f), fontWeight = FontWeight.Medium)
            Text("Нет активного цикла — создать →", style = MaterialTheme.typography.caption, color = MaterialTheme.colors.primary)
        }
    }
}

// Habits on the today screen: a header, one toggleable row per habit and a done counter.
// A habit counts as done for a day when "<id>|<date>" is among the completed cells.
@Composable
private fun HabitsBlock(services: AppServices, date: String, dark: Boolean, onOpen: () -> Unit) {
    val habits by services.habits.active().collectAsState(initial = emptyList())
    val cells by services.habits.completedCells().collectAsState(initial = emptySet())
    // Counted on every recomposition with the same key format the rows use, so the counter and the
    // marks agree.
    val doneCount = habits.count { cells.contains("${it.id}|$date") }

    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel("🔥 ПРИВЫЧКИ")
        Spacer(Modifier.width(8.dp))
        Text(
            "→",
            modifier = Modifier.clickable(onClick = onOpen),
            color = MaterialTheme.colors.onBackground.copy(alpha = 0.4f),
        )
    }

    if (habits.isEmpty()) {
        Text(
            "Нет привычек — добавить →",
            style = MaterialTheme.typography.caption,
            color = MaterialTheme.colors.primary,
            modifier = Modifier
                .clickable(onClick = onOpen)
                .padding(top = 4.dp),
        )
        // The early return skips both the habit rows and the done counter when there are no
        // habits.
        return
    }

    Spacer(Modifier.height(6.dp))

    habits.forEach { habit ->
        val done = cells.contains("${habit.id}|$date")
        // Remembered per date, services and habit, so on a new day each row gets a lambda that
        // toggles the new date.
        val onToggle = remember(date, services, habit) { { services.habits.toggle(habit.id, date) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(
                        habit.color?.toComposeColor(dark)
                            ?: MaterialTheme.colors.onSurface.copy(alpha = 0.2f)
                    ),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                habit.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            HabitMark(done = done, accent = habit.color?.toComposeColor(dark) ?: MaterialTheme.colors.primary)
        }
    }
    Text(
        "$doneCount / ${habits.size}",
        style = MaterialTheme.typography.subtitle2,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 4.dp),
    )
}
