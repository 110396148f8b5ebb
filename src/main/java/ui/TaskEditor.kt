/*
 * Shows a modal dialog for editing one task, in which most fields live as local draft state seeded
 * from the task and are written through services.tasks only when Сохранить is pressed. The
 * checklist, the delete button and the timer button act on services at once, so closing with
 * Отмена does not undo them. RecurrenceSelector and ProjectSelector hand choices back through
 * callbacks into the draft, and planLabel renders the pending or stored schedule. The date picker
 * is a second dialog composed beside the AlertDialog and feeds the same reschedule draft.
 * LocalTaskEditor provides a task callback that does nothing unless a caller provides one.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.data.TaskRepository
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.Placement
import dev.fenvotix.todo.model.PlanTarget
import dev.fenvotix.todo.model.Project
import dev.fenvotix.todo.model.Task
import java.time.DayOfWeek

/**
 * Редактор задачи: заголовок, описание, цвет, проект, чек-лист,
 * перепланирование, оценка/учёт помидоров, повторение по дням недели.
 */

val LocalTaskEditor = staticCompositionLocalOf<(Task) -> Unit> { {} }

/**
 * Builds the editor for one task and closes itself through onDismiss after save, delete, cancel or
 * timer start. The remember calls have no keys, so the draft keeps its first values while the
 * dialog stays in composition, even if a newer Task object is passed in.
 */
@Composable
fun TaskEditDialog(
    services: AppServices,
    task: Task,
    dark: Boolean,
    onDismiss: () -> Unit,
) {
    // The remaining draft fields start from the task, with a null description shown as an empty
    // field.
    var title by remember { mutableStateOf(TextFieldValue(task.title)) }
    var description by remember { mutableStateOf(TextFieldValue(task.description ?: "")) }
    var projectId by remember { mutableStateOf(task.projectId) }
    var color by remember { mutableStateOf(task.color) }
    // Null means the user has not picked a new schedule, so Save leaves scheduling untouched and
    // planLabel falls back to the stored date.
    var reschedule by remember { mutableStateOf<PlanTarget?>(null) }
    var estimate by remember { mutableStateOf(task.estimatedPomodoros) }
    var section by remember { mutableStateOf(task.section) }
    var showDatePicker by remember { mutableStateOf(false) }
    // A single snapshot of the stored weekdays both seeds the chips and is compared at save, so
    // recurrence is rewritten only when the set really differs.
    val currentRecurrenceDays = remember { services.tasks.recurrenceDays(task) }
    var recurrenceDays by remember { mutableStateOf(currentRecurrenceDays) }
    // The list starts empty until the flow emits, so until then the project button reads Без
    // проекта even for a task that has a project.
    val projects by services.projects.active().collectAsState(emptyList())
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (projectId != task.projectId) services.tasks.assignProject(task.id, projectId)
                    reschedule?.let { services.tasks.schedule(task.id, it) }
                    if (estimate != task.estimatedPomodoros) services.tasks.setEstimate(task.id, estimate)
                    if (section != task.section) services.tasks.setSection(task.id, section)
                    services.tasks.edit(
                        task.id,
                        title.text,
                        description.text.takeIf { it.isNotBlank() },
                        color,
                    )
                    if (recurrenceDays != currentRecurrenceDays) {
                        // The three branches pick the recurrence call. With an existing template,
                        // an empty set removes it and any other set replaces its days. Without a
                        // template, a non-empty set creates one from this task. No template plus
                        // an empty set matches no branch, so nothing is written.
                        val templateId = task.recurrenceTemplateId
                        when {
                            templateId != null && recurrenceDays.isEmpty() ->
                                services.tasks.removeRecurrence(templateId)
                            templateId != null ->
                                services.tasks.changeRecurrenceDays(templateId, recurrenceDays)
                            recurrenceDays.isNotEmpty() ->
                                services.tasks.createRecurrence(task.id, recurrenceDays)
                        }
                    }
                    onDismiss()
                },
                enabled = title.text.isNotBlank(),
            ) { Text("Сохранить") }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Deletes at once, with no confirmation step and without applying any unsaved
                // draft edits.
                TextButton(
                    onClick = {
                        services.tasks.delete(task.id)
                        onDismiss()
                    },
                ) { Text("Удалить", color = Color(0xFFC62828)) }
                // Cancel only closes, so draft fields are dropped but checklist changes already
                // made stay.
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
        title = { Text("Редактировать задачу") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Input is cut to TaskRepository.MAX_TITLE characters on every change, so a long
                // paste is silently truncated. Save stays disabled while the text is blank.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.copy(text = it.text.take(TaskRepository.MAX_TITLE)) },
                    modifier = Modifier.fillMaxWidth().editShortcuts(title) { title = it },
                    label = { Text("Что нужно сделать?") },
                    maxLines = 4,
                )
                // The description field is saved only when it is not blank and becomes null
                // otherwise.
                Spacer(Modifier.padding(top = 8.dp))
                MarkdownField(
                    value = description,
                    onValueChange = { description = it },
                    label = "Описание",
                )
                Spacer(Modifier.padding(top = 12.dp))
                // Checklist edits go straight to services.taskChecklist, not into the draft.
                ChecklistEditor(services, task.id)
                Spacer(Modifier.padding(top = 12.dp))
                // The label reflects the pending reschedule before Save, using the dates from
                // LocalToday.
                Text(
                    "Когда: ${planLabel(reschedule, task, LocalToday.current)}",
                    style = MaterialTheme.typography.caption,
                )
                Spacer(Modifier.padding(top = 4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { reschedule = PlanTarget.Today }) { Text("Сегодня") }
                    OutlinedButton(onClick = { reschedule = PlanTarget.Tomorrow }) { Text("Завтра") }
                    OutlinedButton(onClick = { reschedule = PlanTarget.Someday }) { Text("Когда-нибудь") }
                    // The date button only opens the picker, and reschedule changes when a date is
                    // picked.
                    OutlinedButton(onClick = { showDatePicker = true }) { Text("О, дата...") }
                }
                Spacer(Modifier.padding(top = 12.dp))
                Text("Секция дня", style = MaterialTheme.typography.caption)
                Spacer(Modifier.padding(top = 4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only these two sections are offered and none clears the value. If the task
                    // holds any other section, neither button shows the check mark.
                    OutlinedButton(onClick = { section = DaySection.URGENT }) {
                        Text("Минуты ${if (section == DaySection.URGENT) "✓" else ""}")
                    }
                    OutlinedButton(onClick = { section = DaySection.EVENING }) {
                        Text("Лонгриды ${if (section == DaySection.EVENING) "✓" else ""}")
                    }
                }
                Spacer(Modifier.padding(top = 12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Оценка ", style = MaterialTheme.typography.caption)
                    // A null estimate shows a dash, while the completed count is read from the
                    // task and is not editable here.
                    PomodoroLabel(estimate?.toString() ?: "—", style = MaterialTheme.typography.caption)
                    Text("   ·   Факт ", style = MaterialTheme.typography.caption)
                    PomodoroLabel(task.completedPomodoros.toString(), style = MaterialTheme.typography.caption)
                }
                Spacer(Modifier.padding(top = 4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Minus starts an empty estimate at 1 and steps down, and going below 1 clears
                    // it: 3 becomes 2, and 1 becomes null.
                    OutlinedButton(onClick = { estimate = if (estimate == null) 1 else (estimate!! - 1).takeIf { it >= 1 } }) { Text("− оценку") }
                    // Plus starts an empty estimate at 1 and stops at 99, so 99 stays 99.
                    OutlinedButton(onClick = { estimate = if (estimate == null) 1 else (estimate!! + 1).coerceAtMost(99) }) { Text("+ оценку") }
                    OutlinedButton(onClick = { estimate = null }) { Text("× нет") }
                }
                // Запуск таймера на эту задачу прямо из редактора.
                val startTimer = LocalStartTimer.current
                // The start button appears only for a task that is neither completed nor deleted.
                val isActiveTaskToStart = !task.isCompleted && task.deletedAt == null
                if (isActiveTaskToStart) {
                    Spacer(Modifier.padding(top = 12.dp))
                    // The dialog is dismissed before the timer starts, and unsaved draft edits are
                    // not written.
                    Button(onClick = { onDismiss(); startTimer(task.id) }) {
                        Text("▶ Запустить таймер")
                    }
                }
                Spacer(Modifier.padding(top = 12.dp))
                // Each chip tap replaces the draft set. The change is applied only by Save, via
                // the branches above.
                RecurrenceSelector(selected = recurrenceDays, onSelect = { recurrenceDays = it })
                Spacer(Modifier.padding(top = 12.dp))
                // Picking a project or Без проекта only updates the draft, and assignProject runs
                // at save when the id differs.
                ProjectSelector(projects = projects, selectedId = projectId, onSelect = { projectId = it })
                // The color picker is hidden while a project is chosen, yet the draft color is
                // still passed to edit on save.
                if (projectId == null) {
                    Spacer(Modifier.padding(top = 12.dp))
                    Text("Цвет", style = MaterialTheme.typography.caption)
                    Spacer(Modifier.padding(top = 4.dp))
                    ColorPicker(selected = color, dark = dark) { color = it }
                }
            }
        },
    )
    // Composed outside the AlertDialog, so it appears as its own dialog. A picked date becomes an
    // OnDate target and closes the picker.
    if (showDatePicker) {
        DateInputDialog(
            onDismiss = { showDatePicker = false },
            onPick = {
                reschedule = PlanTarget.OnDate(it)
                showDatePicker = false
            },
        )
    }
}

/**
 * Shows the task's checklist from a live flow, and every button calls services.taskChecklist
 * directly, so the list redraws from the flow after each change.
 */
@Composable
private fun ChecklistEditor(services: AppServices, taskId: String) {
    val items by services.taskChecklist.forTask(taskId).collectAsState(emptyList())
    var newItem by remember { mutableStateOf(TextFieldValue("")) }
    Divider()
    Text("Чек-лист", style = MaterialTheme.typography.subtitle2, modifier = Modifier.padding(top = 8.dp))
    items.forEach { item ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Toggle, reorder and delete act by item id and leave the resulting order and state to
            // the service.
            Checkbox(checked = item.completed, onCheckedChange = { services.taskChecklist.toggle(item.id) })
            Text(item.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = { services.taskChecklist.moveUp(item.id) }) { Text("↑") }
            TextButton(onClick = { services.taskChecklist.moveDown(item.id) }) { Text("↓") }
            TextButton(onClick = { services.taskChecklist.delete(item.id) }) { Text("×") }
        }
    }
    // The add button is enabled only for non-blank text, the text is passed as typed, and the
    // field is cleared after adding.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = newItem,
            onValueChange = { newItem = it },
            modifier = Modifier.weight(1f).editShortcuts(newItem) { newItem = it },
            label = { Text("Добавить пункт") },
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        Button(
            enabled = newItem.text.isNotBlank(),
            onClick = {
                services.taskChecklist.add(taskId, newItem.text)
                newItem = TextFieldValue("")
            },
        ) { Text("+") }
    }
}

/**
 * A pending choice from the buttons or the date picker wins over the stored schedule. SOMEDAY
 * placement is checked before the date, and a null date returns before the last branch.
 */
private fun planLabel(target: PlanTarget?, task: Task, dates: TodayDates): String = when {
    // A pending target is checked first: a task stored for tomorrow reads Сегодня right after
    // pressing Сегодня, until the dialog is saved or closed.
    target == PlanTarget.Today -> "Сегодня"
    target == PlanTarget.Tomorrow -> "Завтра"
    target == PlanTarget.Someday -> "Когда-нибудь"
    target is PlanTarget.OnDate -> formatRuShort(target.date)
    task.placement == Placement.SOMEDAY -> "Когда-нибудь"
    task.scheduledDate == null -> "Не запланировано"
    task.scheduledDate == dates.today -> "Сегодня"
    task.scheduledDate == dates.tomorrow -> "Завтра"
    else -> formatRuShort(task.scheduledDate)
}

/**
 * Renders one chip per weekday plus a summary line, and reports toggles as a new set through
 * onSelect without keeping state of its own.
 */
@Composable
private fun RecurrenceSelector(
    selected: Set<DayOfWeek>,
    onSelect: (Set<DayOfWeek>) -> Unit,
) {
    // The summary follows DayOfWeek.entries order, Monday first, so a selection of Friday and
    // Monday lists Monday's label before Friday's.
    val summary = if (selected.isEmpty()) {
        "нет"
    } else {
        "каждую неделю: ${
            DayOfWeek.entries.filter { it in selected }
                .joinToString(", ") { weekdayShort(it).lowercase() }
        }"
    }
    Column {
        Text(
            "Повторение: $summary",
            style = MaterialTheme.typography.caption,
            color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
        )
        Spacer(Modifier.padding(top = 6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DayOfWeek.entries.forEach { day ->
                val active = day in selected
                // Each chip shows the primary color when selected and a faint tint otherwise. A
                // tap returns the set with that day removed or added, leaving the original set
                // unchanged.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (active) {
                                MaterialTheme.colors.primary
                            } else {
                                MaterialTheme.colors.onSurface.copy(alpha = 0.08f)
                            },
                        )
                        .clickable { onSelect(if (active) selected - day else selected + day) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(
                        weekdayShort(day),
                        color = if (active) {
                            MaterialTheme.colors.onPrimary
                        } else {
                            MaterialTheme.colors.onSurface
                        },
                        fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * Shows the current project and a dropdown that returns the chosen id, or null for no project,
 * then collapses.
 */
@Composable
private fun ProjectSelector(
    projects: List<Project>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Falls back to Без проекта when no id is set or the id is not in the given list.
    val label = projects.firstOrNull { it.id == selectedId }?.title ?: "Без проекта"
    Box {
        OutlinedButton(onClick = { expanded = true }) {
            Text("Проект: $label")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The no-project entry always comes first, above the given projects in list order.
            DropdownMenuItem(onClick = {
                onSelect(null)
                expanded = false
            }) { Text("Без проекта") }
            projects.forEach { project ->
                DropdownMenuItem(onClick = {
                    onSelect(project.id)
                    expanded = false
                }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ProjectColorDot(project.color, 10.dp, Modifier.padding(end = 6.dp))
                        Text(project.title)
                    }
                }
            }
        }
    }
}
