package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.model.ChecklistProgress
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.Placement
import dev.fenvotix.todo.model.PlanTarget
import dev.fenvotix.todo.model.Pomodoro
import dev.fenvotix.todo.model.Task

/**
 * A single task row: toggle, colour dot, inline-markdown title, estimate + play, and a menu with
 * the [PlanMenu] actions.
 *
 * The title tap area opens the task editor. Laid out in one line: the title takes all the
 * remaining room and ellipsises, while the compact controls next to it stay fully visible.
 *
 * [LocalProjects] / [LocalToday] / [LocalSetSection] are read from composition locals; the
 * optional parameters:
 *  - [onToggle] null hides the completion checkbox;
 *  - [dragHandle] slot draws a drag grip at the row's start.
 */
@Composable
fun TaskRow(
    task: Task,
    dark: Boolean,
    modifier: Modifier = Modifier,
    onToggle: ((Boolean) -> Unit)? = null,
    onPlan: (PlanTarget) -> Unit = {},
    onDelete: () -> Unit = {},
    dragHandle: (@Composable () -> Unit)? = null,
) {
    var menu by remember { mutableStateOf(false) }
    val openEditor = LocalTaskEditor.current
    val projects = LocalProjects.current
    val todayDates = LocalToday.current
    val startTimer = LocalStartTimer.current
    val setEstimate = LocalSetEstimate.current
    val setSection = LocalSetSection.current
    // Null when the map has no progress entry for this task.
    val checklist = LocalChecklistProgress.current[task.id]
    // A projectId missing from the map gives no project, so the colour falls back to the task's
    // own and the subtitle reads "Без проекта".
    val project = task.projectId?.let { projects[it] }
    val effectiveColor = task.effectiveColor(project?.color)
    val subtitle = taskSubtitle(task, project?.title, todayDates)
    // The play button is shown only on open, not deleted tasks.
    val canStartTimer = !task.isCompleted && task.deletedAt == null
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Drag grip first — before the checkbox.
        if (dragHandle != null) {
            dragHandle()
            Spacer(Modifier.width(4.dp))
        }
        if (onToggle != null) {
            Checkbox(checked = task.isCompleted, onCheckedChange = { onToggle(it) })
        }
        // The dot keeps its 10dp slot even with no colour (transparent), so titles line up across
        // rows with and without a colour.
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(effectiveColor?.toComposeColor(dark) ?: Color.Transparent),
        )
        Spacer(Modifier.width(8.dp))
        // Marks series instances.
        if (task.recurrenceTemplateId != null) {
            Text(
                "↻",
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.5f),
                style = MaterialTheme.typography.caption,
                modifier = Modifier.padding(end = 4.dp),
            )
        }
        // In a Row, weighted children are measured after the unweighted ones, so the chips, play
        // button and menu keep their full width and the title gets only what is left.
        Column(
            Modifier
                .weight(1f)
                .clickable { openEditor(task) }
                .padding(vertical = 8.dp),
        ) {
            Text(
                inlineMarkdown(task.title),
                color =
                    if (task.isCompleted) {
                        MaterialTheme.colors.onSurface.copy(alpha = 0.5f)
                    } else {
                        MaterialTheme.colors.onSurface
                    },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A checklist with no items shows no chip, rather than "✓ 0/0".
        if (checklist != null && checklist.total > 0) {
            ChecklistChip(progress = checklist)
        }
        // The estimate chip is shown for every task, including completed and deleted ones.
        EstimateChip(task) { n -> setEstimate(task.id, n) }
        if (canStartTimer) {
            Text(
                "▶",
                color = MaterialTheme.colors.primary,
                style = MaterialTheme.typography.subtitle1,
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .clickable { startTimer(task.id) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        // The Box anchors the dropdown to the "⋯" button.
        Box {
            TextButton(onClick = { menu = true }) { Text("⋯") }
            PlanMenu(
                expanded = menu,
                onDismiss = { menu = false },
                onPlan = onPlan,
                onDelete = onDelete,
                section = task.section,
                onSetSection = { section -> setSection(task.id, section) },
            )
        }
    }
}

/**
 * Pomodoro estimate chip. Shows the planned estimate ([Task.estimatedPomodoros]) and, once work
 * has started, the spent count ([Task.completedPomodoros]) — plan/fact in one chip. A tap opens
 * a menu to set any [Pomodoro.ALLOWED_ESTIMATES] value, or clear the estimate. Unset shows a
 * faint tomato icon.
 */
@Composable
private fun EstimateChip(
    task: Task,
    onSet: (Int?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val planned = task.estimatedPomodoros
    val spent = task.completedPomodoros
    // Empty only when no estimate is set and no pomodoro has been spent. Such a chip shows the
    // tomato icon, and the empty label is not drawn.
    val isEmpty = planned == null && spent == 0
    // Compact plan/fact chip text: "spent/planned", just the spent number while no estimate
    // was set, just the estimate before any work started, empty when fully cleared.
    val label =
        when {
            // For example, 2 spent of 4 planned reads "2/4", 3 spent with no estimate reads "3",
            // and 4 planned with none spent reads "4".
            spent > 0 && planned != null -> "$spent/$planned"
            spent > 0 -> spent.toString()
            planned != null -> planned.toString()
            else -> ""
        }
    val tint =
        if (isEmpty) {
            MaterialTheme.colors.onSurface.copy(alpha = 0.3f)
        } else {
            MaterialTheme.colors.onSurface.copy(alpha = 0.7f)
        }
    // The Box anchors the estimate menu to the chip.
    Box {
        val chipMod =
            Modifier
                .clip(CircleShape)
                .clickable { open = true }
                .padding(horizontal = 6.dp, vertical = 4.dp)
        if (isEmpty) {
            TomatoIcon(modifier = chipMod)
        } else {
            PomodoroLabel(text = label, modifier = chipMod, color = tint)
        }
        // Every choice closes the menu before reporting the value.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Pomodoro.ALLOWED_ESTIMATES.forEach { n ->
                DropdownMenuItem(
                    onClick = {
                        open = false
                        onSet(n)
                    },
                ) { PomodoroLabel(text = "$n") }
            }
            // Clears the estimate.
            DropdownMenuItem(
                onClick = {
                    open = false
                    onSet(null)
                },
            ) { Text("Нет оценки") }
        }
    }
}

/**
 * Checklist progress chip for the task row: '✓ done/total'.
 */
@Composable
private fun ChecklistChip(progress: ChecklistProgress) {
    val tint =
        if (progress.isComplete) {
            // A fully done checklist is tinted with the primary colour.
            MaterialTheme.colors.primary
        } else {
            MaterialTheme.colors.onSurface.copy(alpha = 0.7f)
        }
    Text(
        text = "✓ ${progress.done}/${progress.total}",
        color = tint,
        style = MaterialTheme.typography.caption,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
    )
}

/**
 * Secondary line under the task title: when, urgency, and project — in that order, so the eye
 * reads time first, then priority, then context, e.g. "Сегодня вечером · влёт · Личное".
 * Omits parts that don't apply; null when the result is blank.
 */
private fun taskSubtitle(
    task: Task,
    projectName: String?,
    todayDates: TodayDates,
): String? {
    val whenLabel: String? =
        when {
            // SOMEDAY wins over any scheduled date, so a someday task with a date still reads
            // "Когда-нибудь".
            task.placement == Placement.SOMEDAY -> "Когда-нибудь"
            task.scheduledDate != null ->
                when (task.scheduledDate) {
                    todayDates.today -> "Сегодня"
                    todayDates.tomorrow -> "Завтра"
                    else -> formatRuShort(task.scheduledDate)
                }
            else -> null
        }
    // EVENING tasks always read "вечером" — even without a calendar date.
    val dayPart =
        when {
            // Combines the day with the evening section, e.g. a task scheduled for tomorrow
            // becomes "Завтра вечером".
            task.section == DaySection.EVENING && whenLabel != null -> "$whenLabel вечером"
            task.section == DaySection.EVENING -> "Вечером"
            else -> whenLabel
        }
    // The project part is always present, since a task without a resolved project name reads "Без
    // проекта". Order is when, urgency, project, e.g. "Завтра · влёт · Работа".
    val parts =
        listOfNotNull(
            dayPart,
            "влёт".takeIf { task.section == DaySection.URGENT },
            projectName ?: "Без проекта",
        )
    return parts.joinToString(" · ").takeIf { it.isNotBlank() }
}
