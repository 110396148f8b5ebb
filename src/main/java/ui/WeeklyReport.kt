/*
 * Builds a weekly report screen for one cycle: for the selected week it shows each goal's metrics
 * with editable actual values, checklist progress within that week's dates and a free-text week
 * summary, and stores them through the reports service. WeeklyReportScreen owns the selected week,
 * the summary text and a map of edited metric values. MetricReportRow reads and writes that map
 * through a callback. WeekSummaryScreen takes over the whole screen while the summary is edited
 * and shares the same summary state. save writes the report first and only afterwards copies each
 * metric's latest snapshot into its current value, while PastCycleDialog is a read-only view.
 */
package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.m2.Markdown
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.Cycle
import dev.fenvotix.todo.model.CycleCalendar
import dev.fenvotix.todo.model.Goal
import dev.fenvotix.todo.model.GoalMetric
import kotlinx.datetime.LocalDate

/**
 * Экран «Отчёт» — по цели на каждый пункт и метрику с историей.
 */
@Composable
fun WeeklyReportScreen(
    services: AppServices,
    cycle: Cycle,
    week: Int,
    dark: Boolean,
    onClose: () -> Unit,
) {
    // Parsed once per start-date string, so the week boundaries below stay consistent across
    // recompositions.
    val startDate = remember(cycle.startDate) { LocalDate.parse(cycle.startDate) }
    val today = remember { services.time.today() }
    // Upper bound for week navigation; today is captured at first composition, so this bound does
    // not move while the screen stays open.
    val maxWeek = remember(cycle.startDate) { CycleCalendar.displayWeek(startDate, today) }
    // The requested week is clamped into 1..maxWeek, e.g. week 9 with maxWeek 4 opens on week 4;
    // remembered without a key, so a later change of the week argument is ignored.
    var current by remember { mutableStateOf(week.coerceIn(1, maxWeek)) }

    // Recomputed on every recomposition from current, so the header and the checklist date filter
    // follow navigation immediately.
    val ws = CycleCalendar.weekStart(startDate, current)
    val we = CycleCalendar.weekEnd(startDate, current)

    // Starts as an empty list until the flow first emits, so the "no goals" text can flash
    // briefly.
    val goals by services.goals.goalsForCycle(cycle.id).collectAsState(emptyList())
    var summary by remember { mutableStateOf(TextFieldValue("")) }
    var weekSummaryEditing by remember { mutableStateOf(false) }
    // Metric id to typed text; a missing key means the row has not been seeded for the current
    // week yet.
    val edited = remember { mutableStateMapOf<String, String>() }

    // Runs on each week change: loads the stored summary (blank when there is no report) and
    // clears edited so every metric row re-seeds from the new week's data.
    LaunchedEffect(current) {
        val rep = services.reports.reportForWeek(cycle.id, current)
        summary = TextFieldValue(rep?.summary ?: "")
        edited.clear()
    }

    // The early return replaces the whole report while editing; summary lives in this function, so
    // the text survives switching back.
    if (weekSummaryEditing) {
        WeekSummaryScreen(
            cycle = cycle,
            week = current,
            weekStart = ws,
            weekEnd = we,
            value = summary,
            onValueChange = { summary = it },
            onBack = { weekSummaryEditing = false },
        )
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabled at week 1 so current never drops below the range it was clamped into.
            TextButton(onClick = { current -= 1 }, enabled = current > 1) { Text("‹") }
            Column(Modifier.weight(1f)) {
                Text("Отчёт · Неделя $current / 12", style = MaterialTheme.typography.h5)
                Text(
                    "${formatRuShort(ws.toString())} — ${formatRuShort(we.toString())} · ${cycle.title}",
                    style = MaterialTheme.typography.caption,
                    color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
                )
            }
            // Disabled at maxWeek, so weeks after today's display week cannot be opened.
            TextButton(onClick = { current += 1 }, enabled = current < maxWeek) { Text("›") }
            TextButton(onClick = onClose) { Text("Закрыть") }
        }
        Spacer(Modifier.height(12.dp))

        if (goals.isEmpty()) {
            Text("В цикле пока нет целей.", color = MaterialTheme.colors.onBackground.copy(alpha = 0.5f))
        }

        goals.forEach { goal ->
            val metrics by services.goals.metricsForGoal(goal.id).collectAsState(emptyList())
            val checklist by services.goals.checklistForGoal(goal.id).collectAsState(emptyList())
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(inlineMarkdown(goal.title), style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.Medium)
            }

            metrics.forEach { metric ->
                if (edited[metric.id] == null) {
                    // Seeding happens during composition, only when the key is absent: this week's
                    // snapshot if one exists, otherwise the metric's current value, e.g. no week-3
                    // snapshot and currentValue 7.0 gives fmtNum(7.0).
                    val snap = services.reports.snapshotValue(metric.id, current)
                    edited[metric.id] = snap?.let { fmtNum(it) } ?: fmtNum(metric.currentValue)
                }
                // Edits go back into edited, which is what save reads; the row never stores values
                // itself.
                MetricReportRow(services, metric, current, edited[metric.id] ?: "") { v -> edited[metric.id] = v }
            }

            if (checklist.isNotEmpty()) {
                // Counts items whose completion date falls in ws..we inclusive; items never
                // completed are skipped, e.g. a week of the 3rd to the 9th counts an item
                // completed on the 9th.
                val newInWeek = checklist.count { item ->
                    item.completedAt?.let { at -> LocalDate.parse(services.time.dateStrOf(at)).let { it >= ws && it <= we } } ?: false
                }
                Text(
                    "Чек-лист  ·  +$newInWeek за неделю",
                    style = MaterialTheme.typography.caption,
                    color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f),
                    modifier = Modifier.padding(top = 6.dp),
                )
                checklist.forEach { item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Toggling writes through the goals service at once, unlike metric values
                        // and the summary, which wait for save.
                        Checkbox(checked = item.completed, onCheckedChange = { services.goals.toggleChecklistItem(item.id) })
                        Text(item.title, style = MaterialTheme.typography.body2)
                    }
                }
            }
            Divider(Modifier.padding(top = 8.dp))
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Итог недели",
                style = MaterialTheme.typography.subtitle2,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { weekSummaryEditing = true }) {
                // The label switches on whether the summary is blank, matching the placeholder or
                // Markdown shown below.
                Text(if (summary.text.isBlank()) "Заполнить" else "Изменить")
            }
        }
        if (summary.text.isBlank()) {
            Text(
                "Итог пока не записан.",
                style = MaterialTheme.typography.caption,
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.5f),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { weekSummaryEditing = true }
                    .padding(vertical = 4.dp),
            )
        } else {
            Markdown(
                summary.text,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { weekSummaryEditing = true }
                    .padding(vertical = 4.dp),
            )
        }

        Spacer(Modifier.height(12.dp))
        // Passes the current state values; save does its own reads and then closes the screen.
        Button(onClick = { save(services, cycle, onClose, goals, edited, current, summary) }) { Text("Сохранить") }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun WeekSummaryScreen(
    cycle: Cycle,
    week: Int,
    weekStart: LocalDate,
    weekEnd: LocalDate,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Итог недели $week", style = MaterialTheme.typography.h5)
                Text(
                    "${formatRuShort(weekStart.toString())} — ${formatRuShort(weekEnd.toString())} · ${cycle.title}",
                    style = MaterialTheme.typography.caption,
                    color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
                )
            }
            TextButton(onClick = onBack) { Text("Готово") }
        }
        Spacer(Modifier.height(12.dp))
        // No line limit and at least ten visible lines, so long summaries stay editable in one
        // field.
        MarkdownField(value, onValueChange, label = "Что получилось, что нет", maxLines = Int.MAX_VALUE, minLines = 10)
        Spacer(Modifier.height(24.dp))
    }
}

// ── Строка метрики с историей ──

@Composable
private fun MetricReportRow(
    services: AppServices,
    metric: GoalMetric,
    week: Int,
    value: String,
    onChange: (String) -> Unit,
) {
    // Snapshots for all weeks of this metric; used both for the previous value and for the history
    // list.
    val snapshots by services.reports.snapshotsForMetric(metric.id).collectAsState(emptyList())
    var showHistory by remember { mutableStateOf(false) }
    // Предыдущая — последний снимок ДО текущей недели
    val prev = snapshots.filter { it.weekNumber < week }.maxByOrNull { it.weekNumber }
        ?.value ?: metric.startValue
    // Leading space is included so the unit can be appended directly; empty when the metric has no
    // unit.
    val unit = metric.unit?.let { " $it" } ?: ""
    // Local field state keeps the cursor and selection, which the plain String passed in cannot.
    var tfv by remember { mutableStateOf(TextFieldValue(value)) }
    // Resyncs when the parent value differs, e.g. after re-seeding on a week change; typing calls
    // onChange with the same text, so it does not reset the cursor.
    if (value != tfv.text) tfv = TextFieldValue(value)

    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(metric.title, style = MaterialTheme.typography.body2, modifier = Modifier.weight(1f))
            // Both typing and editShortcuts update the local field and report the text upward the
            // same way.
            OutlinedTextField(
                value = tfv,
                onValueChange = { tfv = it; onChange(it.text) },
                singleLine = true,
                label = { Text("Факт") },
                modifier = Modifier.width(110.dp).editShortcuts(tfv) { tfv = it; onChange(it.text) },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank field shows "?" in place of the actual value.
            val current = value.ifBlank { "?" }
            // Reads previous → actual / target, e.g. prev 5, typed 8, target 10, unit km gives "5
            // → 8 / 10 km".
            Text(
                "${fmtNum(prev)} → $current / ${fmtNum(metric.targetValue)}$unit",
                style = MaterialTheme.typography.caption,
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f),
            )
            Spacer(Modifier.width(8.dp))
            // The history toggle only appears when at least one snapshot exists.
            if (snapshots.isNotEmpty()) {
                TextButton(onClick = { showHistory = !showHistory }) {
                    Text(if (showHistory) "скрыть историю" else "история", style = MaterialTheme.typography.caption)
                }
            }
        }
        if (showHistory && snapshots.isNotEmpty()) {
            // History lines follow the order the snapshots flow emits.
            snapshots.forEach { snap ->
                Text(
                    "  Неделя ${snap.weekNumber}: ${fmtNum(snap.value)}$unit",
                    style = MaterialTheme.typography.caption,
                    color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
                )
            }
        }
    }
}

// ── Просмотр прошедшего цикла ──

@Composable
fun PastCycleDialog(
    services: AppServices,
    cycle: Cycle,
    dark: Boolean,
    onDismiss: () -> Unit,
) {
    // Goals and reports are loaded synchronously once per cycle id and do not update while the
    // dialog is open.
    val goals = remember(cycle.id) { services.goals.goalsForCycleNow(cycle.id) }
    val reports = remember(cycle.id) { services.reports.reportsForCycleNow(cycle.id) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(cycle.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("${formatRuShort(cycle.startDate)} — ${formatRuShort(cycle.endDate)}",
                    style = MaterialTheme.typography.caption,
                    color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f))
                Spacer(Modifier.height(8.dp))
                goals.forEach { g ->
                    Text(inlineMarkdown(g.title), style = MaterialTheme.typography.subtitle2, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(top = 6.dp))
                    // Metrics and checklists are fetched synchronously on every recomposition of
                    // the dialog content rather than remembered.
                    services.goals.metricsForGoalNow(g.id).forEach { m ->
                        val u = m.unit?.let { " $it" } ?: ""
                        Text("  ${m.title}: ${fmtNum(m.startValue)} → ${fmtNum(m.currentValue)} / ${fmtNum(m.targetValue)}$u",
                            style = MaterialTheme.typography.body2)
                    }
                    val cl = services.goals.checklistForGoalNow(g.id)
                    if (cl.isNotEmpty()) {
                        // Shown as completed over total, e.g. 3 of 5 items done gives "Чек-лист 3
                        // / 5".
                        val done = cl.count { it.completed }
                        Text("  Чек-лист $done / ${cl.size}", style = MaterialTheme.typography.caption,
                            color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f))
                    }
                }
                if (reports.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Divider()
                    Text("Отчёты", style = MaterialTheme.typography.subtitle2, modifier = Modifier.padding(top = 6.dp))
                    // A report's summary is appended after a colon only when it is non-null.
                    reports.forEach { r ->
                        Text("Неделя ${r.weekNumber}${r.summary?.let { ": $it" } ?: ""}",
                            style = MaterialTheme.typography.body2, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/**
 * Persists the report for the selected week and then refreshes each metric's current value from
 * its snapshot history before closing.
 */
private fun save(
    services: AppServices,
    cycle: Cycle,
    onClose: () -> Unit,
    goals: List<Goal>,
    edited: Map<String, String>,
    current: Int,
    summary: TextFieldValue,
) {
    // Metrics are re-read synchronously from the goals service rather than taken from the
    // collected UI state.
    val allMetrics = goals.flatMap { g -> services.goals.metricsForGoalNow(g.id) }
    // Собираем значения метрик в Map(metricId → value)
    val metricValues = allMetrics.associate { m ->
        val v = edited[m.id] ?: ""
        // Fallback chain: parsed typed text, otherwise this week's snapshot, otherwise
        // currentValue; e.g. text "abc" with a week snapshot of 4.0 stores 4.0, and metrics whose
        // key is missing from edited fall back the same way.
        val parsed = parseNum(v) ?: services.reports.snapshotValue(m.id, current) ?: m.currentValue
        m.id to parsed
    }
    // The report is written before snapshots are read back below, so the loop sees this week's
    // values.
    services.reports.saveReport(cycle.id, current, summary.text, metricValues)
    // Обновляем currentValue метрик последним значением из журнала.
    for (m in allMetrics) {
        // Takes the snapshot with the highest week, not the edited one, so saving an earlier week
        // leaves currentValue at a later week's value; metrics without snapshots keep theirs.
        val lastVal = services.reports.snapshotsForMetricNow(m.id).maxByOrNull { it.weekNumber }?.value
        if (lastVal != null) services.goals.setCurrentValue(m.id, lastVal)
    }
    // Called only after all writes have been issued.
    onClose()
}
