/*
 * Compose dialogs that create and close weekly cycles and edit one goal together with its
 * checklist and metrics, plus helpers that format and parse the numbers those metrics show. Each
 * dialog keeps its typed text in remembered TextFieldValue state and writes to services.cycles or
 * services.goals only when a button is pressed. Checklist and metric lists come from repository
 * flows collected as Compose state, so an edit shows up after the repository emits again. A goal
 * being created has no id yet, so its checklist and metric editors appear only once the goal
 * exists.
 */
package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.data.GoalRepository
import dev.fenvotix.todo.model.CycleStatus
import dev.fenvotix.todo.model.Goal
import dev.fenvotix.todo.model.GoalMetric
import kotlin.math.roundToInt
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus

/** A number as the report shows it: whole values without ".0". */
fun fmtNum(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/** A typed number; a decimal comma is read as a point. Blank or bad text gives null. */
fun parseNum(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

/** The line over a metric's progress bar: title, start → current / target, percent. */
fun metricSummary(m: GoalMetric): String {
    // A present unit gets a leading space and a missing one adds nothing, so "kg" becomes " kg".
    val unit = m.unit?.let { " $it" } ?: ""
    // Example: title "Вес", start 70.0, current 72.5, target 80.0, unit "kg", progress 0.254 gives
    // "Вес: 70 → 72.5 / 80 kg  ·  25%".
    return "${m.title}: ${fmtNum(m.startValue)} → ${fmtNum(m.currentValue)} / ${fmtNum(m.targetValue)}$unit" +
        "  ·  ${(m.progress * 100).roundToInt()}%"
}

/**
 * Confirm is enabled only for a non-blank title. When create returns null, the message is picked
 * afterwards by asking hasActive: an existing active cycle is blamed first, otherwise the date.
 */
@Composable
fun CreateCycleDialog(services: AppServices, onClose: () -> Unit, onCreated: (String) -> Unit) {
    // The start is seeded with this week's Monday.
    val monday = remember {
        // remember computes this once while the dialog stays composed, so the seed does not move
        // past midnight.
        val today = services.time.today()
        // Monday has ordinal 0 and Sunday 6, so a Thursday (ordinal 3) steps back 3 days. toString
        // gives the ISO text the field expects.
        today.plus(-today.dayOfWeek.ordinal, DateTimeUnit.DAY).toString()
    }
    var title by remember { mutableStateOf(TextFieldValue("")) }
    var start by remember { mutableStateOf(TextFieldValue(monday)) }
    // Only edits to the start field clear this, so a title change keeps an old message visible.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                enabled = title.text.isNotBlank(),
                onClick = {
                    // create refuses a start that is not a Monday and a second active cycle.
                    val id = services.cycles.create(title.text, start.text.trim())
                    if (id != null) onCreated(id)
                    else error = if (services.cycles.hasActive()) "Уже есть активный цикл."
                    else "Дата начала должна быть понедельником (ГГГГ-ММ-ДД)."
                },
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
        title = { Text("Новый цикл") },
        text = {
            Column {
                OutlinedTextField(
                    value = title, onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth().editShortcuts(title) { title = it },
                    label = { Text("Название") }, singleLine = true,
                )
                Spacer(Modifier.padding(top = 8.dp))
                // isError follows any failure, so the start field turns red even when the cause
                // was an active cycle.
                OutlinedTextField(
                    value = start, onValueChange = { start = it; error = null },
                    modifier = Modifier.fillMaxWidth().editShortcuts(start) { start = it; error = null },
                    label = { Text("Начало (понедельник)") }, singleLine = true,
                    isError = error != null,
                )
                error?.let { Text(it, color = MaterialTheme.colors.error, style = MaterialTheme.typography.caption) }
            }
        },
    )
}

/**
 * Completing and cancelling both close the cycle and then the dialog; they differ only in the
 * status passed. Plain dismiss writes nothing.
 */
@Composable
fun CloseCycleDialog(services: AppServices, cycleId: String, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { services.cycles.close(cycleId, CycleStatus.COMPLETED); onClose() }) { Text("Завершить") }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The cancel status sits in the dismiss slot, next to the button that just closes.
                TextButton(onClick = { services.cycles.close(cycleId, CycleStatus.CANCELED); onClose() }) { Text("Отменить цикл") }
                TextButton(onClick = onClose) { Text("Отмена") }
            }
        },
        title = { Text("Закрыть цикл") },
        text = { Text("Завершённый или отменённый цикл уйдёт в историю циклов.") },
    )
}

/**
 * A null goal means create mode. Fields are seeded from the goal once, and the colour is written
 * only on Save. The flag dark is handed to ColorPicker.
 */
@Composable
fun GoalEditDialog(services: AppServices, cycleId: String, goal: Goal?, dark: Boolean, onClose: () -> Unit) {
    var title by remember { mutableStateOf(TextFieldValue(goal?.title ?: "")) }
    var desc by remember { mutableStateOf(TextFieldValue(goal?.description ?: "")) }
    var color by remember { mutableStateOf(goal?.color) }
    var error by remember { mutableStateOf<String?>(null) }

    // Editing always closes. Creating closes only when createGoal returns an id, and a null result
    // is shown as the goal limit being reached.
    fun save() {
        if (goal != null) {
            services.goals.editGoal(goal.id, title.text, desc.text, color)
            onClose()
        } else if (services.goals.createGoal(cycleId, title.text, desc.text, color) != null) {
            onClose()
        } else {
            error = "Достигнут лимит ${GoalRepository.MAX_GOALS} целей."
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = { save() }, enabled = title.text.isNotBlank()) { Text("Сохранить") } },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (goal != null) {
                    // Deletes at once with no confirmation, then closes the dialog.
                    TextButton(onClick = { services.goals.deleteGoal(goal.id); onClose() }) { Text("Удалить") }
                }
                TextButton(onClick = onClose) { Text("Отмена") }
            }
        },
        title = { Text(if (goal == null) "Новая цель" else "Цель") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = title, onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth().editShortcuts(title) { title = it },
                    label = { Text("Название") }, singleLine = true,
                )
                Spacer(Modifier.padding(top = 8.dp))
                // Not single-line, so the description may wrap; maxLines caps it at four visible
                // lines.
                OutlinedTextField(
                    value = desc, onValueChange = { desc = it },
                    modifier = Modifier.fillMaxWidth().editShortcuts(desc) { desc = it },
                    label = { Text("Описание") }, maxLines = 4,
                )
                Spacer(Modifier.padding(top = 12.dp))
                Text("Цвет", style = MaterialTheme.typography.caption)
                Spacer(Modifier.padding(top = 4.dp))
                // Picking only changes local state; the colour reaches the repository through
                // save().
                ColorPicker(selected = color, dark = dark) { color = it }
                error?.let { Text(it, color = MaterialTheme.colors.error, style = MaterialTheme.typography.caption) }
                // Checklist and metrics hang on the goal's id, so a new goal gets them once saved.
                if (goal == null) {
                    Text(
                        "Чек-лист и метрики — после сохранения цели.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.caption,
                    )
                } else {
                    Spacer(Modifier.padding(top = 8.dp))
                    // These editors write to the repository themselves, apart from Save and
                    // Cancel.
                    GoalChecklistEditor(services, goal.id)
                    Spacer(Modifier.padding(top = 8.dp))
                    GoalMetricsEditor(services, goal.id)
                }
            }
        },
    )
}

/**
 * Renders the goal's checklist rows with toggle, rename, reorder and delete. A form at the bottom
 * adds items.
 */
@Composable
private fun GoalChecklistEditor(services: AppServices, goalId: String) {
    // Like the task checklist, these actions are written at once; Cancel does not undo them.
    val items by services.goals.checklistForGoal(goalId).collectAsState(emptyList())
    var newItem by remember { mutableStateOf(TextFieldValue("")) }
    // Id of the one row being renamed, or null. Tapping another title moves renaming to that row.
    var renaming by remember { mutableStateOf<String?>(null) }
    var renameText by remember { mutableStateOf(TextFieldValue("")) }
    Divider()
    Text("Чек-лист", style = MaterialTheme.typography.subtitle2, modifier = Modifier.padding(top = 8.dp))
    items.forEach { item ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = item.completed, onCheckedChange = { services.goals.toggleChecklistItem(item.id) })
            if (renaming == item.id) {
                OutlinedTextField(
                    value = renameText, onValueChange = { renameText = it },
                    modifier = Modifier.weight(1f).editShortcuts(renameText) { renameText = it },
                    singleLine = true,
                )
                // Commits the trimmed-or-not text as typed and leaves rename mode. A blank name is
                // blocked.
                TextButton(
                    enabled = renameText.text.isNotBlank(),
                    onClick = { services.goals.renameChecklistItem(item.id, renameText.text); renaming = null },
                ) { Text("OK") }
            } else {
                // Tapping the title starts renaming it.
                Text(
                    item.title,
                    Modifier.weight(1f).clickable { renaming = item.id; renameText = TextFieldValue(item.title) },
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Ordering is left to the repository; these buttons only pass the item id.
                TextButton(onClick = { services.goals.moveChecklistUp(item.id) }) { Text("↑") }
                TextButton(onClick = { services.goals.moveChecklistDown(item.id) }) { Text("↓") }
                TextButton(onClick = { services.goals.deleteChecklistItem(item.id) }) { Text("×") }
            }
        }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = newItem, onValueChange = { newItem = it },
            modifier = Modifier.weight(1f).editShortcuts(newItem) { newItem = it },
            label = { Text("Добавить пункт") }, singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // After adding, the field is cleared so the next item starts empty.
        Button(
            enabled = newItem.text.isNotBlank(),
            onClick = { services.goals.addChecklistItem(goalId, newItem.text); newItem = TextFieldValue("") },
        ) { Text("+") }
    }
}

/**
 * One form serves both adding and editing metrics, and editing picks the mode. reset switches the
 * form to a metric or back to an empty add form.
 */
@Composable
private fun GoalMetricsEditor(services: AppServices, goalId: String) {
    val metrics by services.goals.metricsForGoal(goalId).collectAsState(emptyList())
    // null: the form adds a new metric; otherwise it edits that one (its current value is
    // left to the weekly report).
    var editing by remember { mutableStateOf<GoalMetric?>(null) }
    var name by remember { mutableStateOf(TextFieldValue("")) }
    var unit by remember { mutableStateOf(TextFieldValue("")) }
    var start by remember { mutableStateOf(TextFieldValue("")) }
    var current by remember { mutableStateOf(TextFieldValue("")) }
    var target by remember { mutableStateOf(TextFieldValue("")) }

    // Current is always cleared because edit mode hides that field. fmtNum makes a stored 5.0 show
    // as "5".
    fun reset(m: GoalMetric?) {
        editing = m
        name = TextFieldValue(m?.title ?: "")
        unit = TextFieldValue(m?.unit ?: "")
        start = TextFieldValue(m?.let { fmtNum(it.startValue) } ?: "")
        current = TextFieldValue("")
        target = TextFieldValue(m?.let { fmtNum(it.targetValue) } ?: "")
    }

    Divider(Modifier.padding(top = 8.dp))
    Text("Метрики", style = MaterialTheme.typography.subtitle2, modifier = Modifier.padding(top = 8.dp))
    metrics.forEach { m ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(metricSummary(m), Modifier.weight(1f), style = MaterialTheme.typography.body2)
            TextButton(onClick = { reset(m) }) { Text("✎") }
            // Deleting the metric under edit drops the form back to add mode, so a later save
            // cannot target the removed id.
            TextButton(onClick = { services.goals.deleteMetric(m.id); if (editing?.id == m.id) reset(null) }) { Text("×") }
        }
    }
    MetricField(name, "Метрика", Modifier.fillMaxWidth()) { name = it }
    MetricField(unit, "Единица", Modifier.fillMaxWidth()) { unit = it }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        MetricField(start, "Старт", Modifier.weight(1f)) { start = it }
        // The current value is typed only when adding; an edit leaves it untouched.
        if (editing == null) MetricField(current, "Текущее", Modifier.weight(1f)) { current = it }
        MetricField(target, "Целевое", Modifier.weight(1f)) { target = it }
    }
    // A local val lets the null checks below smart-cast, which the delegated var cannot.
    val m = editing
    // parseNum reads "1,5" as 1.5 and blank or bad text as null.
    val startNum = parseNum(start.text)
    val targetNum = parseNum(target.text)
    val currentNum = parseNum(current.text)
    // A blank start on a new metric means it starts at its current value.
    val valid = name.text.isNotBlank() && targetNum != null &&
        (if (m == null) currentNum != null && (start.text.isBlank() || startNum != null) else startNum != null)
    // Add mode needs a name, target and current, plus a start that is blank or a number. Edit mode
    // needs a name, start and target. Example: add with "Вес", current "72", target "80" and a
    // blank start is valid and passes startNum null.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The !! rely on valid: onClick captures values from the same composition that computed
        // valid and enabled.
        Button(
            enabled = valid,
            onClick = {
                if (m == null) services.goals.addMetric(goalId, name.text, unit.text, currentNum!!, targetNum!!, startNum)
                else services.goals.editMetric(m.id, name.text, unit.text, startNum!!, targetNum!!)
                reset(null)
            },
        ) { Text(if (m == null) "+ Метрика" else "Сохранить метрику") }
        // Leaves edit mode without saving, and the form clears.
        if (m != null) TextButton(onClick = { reset(null) }) { Text("Отмена") }
    }
}

/**
 * A single-line outlined field whose setter is used for both typing and editShortcuts.
 */
@Composable
private fun MetricField(v: TextFieldValue, label: String, modifier: Modifier, onChange: (TextFieldValue) -> Unit) =
    OutlinedTextField(
        value = v, onValueChange = onChange,
        modifier = modifier.editShortcuts(v, onChange),
        label = { Text(label) }, singleLine = true,
    )
