/*
 * Shows the twelve-week cycle screen. It renders the active cycle's header, its weekly report
 * tiles and its goal cards, or a prompt to start a new cycle, followed by a collapsible list of
 * finished cycles. CycleScreen holds all dialog and navigation state as remembered flags.
 * ActiveCycle, WeeksStrip, GoalCard and CycleHistory only receive callbacks that set those flags.
 * Cycles, goals, checklists, metrics and reports arrive as flows collected into Compose state, so
 * changes made through the dialogs show up by recomposition with no explicit refresh. A non-null
 * reporting value replaces the whole screen with the weekly report view until that view's onClose
 * clears it.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.data.GoalRepository
import dev.fenvotix.todo.model.Cycle
import dev.fenvotix.todo.model.CycleCalendar
import dev.fenvotix.todo.model.CycleStatus
import dev.fenvotix.todo.model.Goal

import kotlinx.datetime.LocalDate

@Composable
fun CycleScreen(services: AppServices, dark: Boolean) {
    // The Unit key runs this once each time the screen enters composition. Any cycle that
    // autoCloseExpired closes then reaches the screen through the active and history flows below.
    LaunchedEffect(Unit) { services.cycles.autoCloseExpired() }
    // The initial value is seeded from activeNow(), so the first frame does not wait for the
    // flow's first emission.
    val active by services.cycles.active().collectAsState(initial = services.cycles.activeNow())
    val history by services.cycles.history().collectAsState(initial = emptyList())
    // This is remembered without a key, so a session that crosses midnight keeps the old date and
    // therefore the old week number.
    val today = remember { services.time.today() }

    var creating by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    var addingGoal by remember { mutableStateOf(false) }
    // A non-null goal opens the edit dialog for that goal, and setting it back to null closes the
    // dialog.
    var editingGoal by remember { mutableStateOf<Goal?>(null) }
    // Holds the week number whose report is open; null means the normal screen is shown.
    var reporting by remember { mutableStateOf<Int?>(null) }
    var viewing by remember { mutableStateOf<Cycle?>(null) }

    // The early return skips the main column and all dialogs while a report is open. This happens
    // only if an active cycle exists; otherwise the normal screen renders.
    reporting?.let { w ->
        val c = active
        if (c != null) {
            WeeklyReportScreen(services, c, w, dark, onClose = { reporting = null })
            return
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("12 недель", style = MaterialTheme.typography.h5)
        Spacer(Modifier.height(8.dp))
        val c = active
        if (c == null) {
            BetweenCycles(onCreate = { creating = true })
        } else {
            ActiveCycle(
                services = services, cycle = c, today = today, dark = dark,
                onAddGoal = { addingGoal = true },
                onEditGoal = { editingGoal = it },
                onReport = { reporting = it },
                onClose = { closing = true },
            )
        }
        // Entries with ACTIVE status are dropped so that the current cycle is not also listed as
        // history. The whole section is hidden when nothing remains.
        val past = history.filter { it.status != CycleStatus.ACTIVE }
        if (past.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            CycleHistory(past, onOpen = { viewing = it })
        }
    }

    // Both callbacks only clear the flag. The newly created cycle appears through the active flow,
    // not through this call.
    if (creating) CreateCycleDialog(services, onClose = { creating = false }, onCreated = { creating = false })
    // The dialog needs the cycle id, so it renders only while an active cycle exists, even if the
    // flag is set.
    if (closing) active?.let { CloseCycleDialog(services, it.id, onClose = { closing = false }) }
    // Passing null as the goal opens the dialog in create mode for the active cycle.
    if (addingGoal) active?.let { GoalEditDialog(services, it.id, null, dark, onClose = { addingGoal = false }) }
    // Editing uses the goal's own cycleId rather than the active cycle's id.
    editingGoal?.let { g ->
        GoalEditDialog(services, g.cycleId, g, dark, onClose = { editingGoal = null })
    }
    viewing?.let { PastCycleDialog(services, it, dark, onDismiss = { viewing = null }) }
}

@Composable
private fun BetweenCycles(onCreate: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text("Сейчас нет активного цикла.", style = MaterialTheme.typography.body1)
        Text(
            "12 Week Year: выберите до 5 главных целей на 12 недель и работайте по неделям.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.caption,
        )
        Spacer(Modifier.height(12.dp))
        Button(onClick = onCreate) { Text("Новый цикл") }
    }
}

@Composable
private fun ActiveCycle(
    services: AppServices, cycle: Cycle, today: LocalDate, dark: Boolean,
    onAddGoal: () -> Unit, onEditGoal: (Goal) -> Unit, onReport: (Int) -> Unit, onClose: () -> Unit,
) {
    // Keyed on startDate, so the ISO date string is parsed again only when it changes.
    // LocalDate.parse throws on a string that is not in ISO format.
    val start = remember(cycle.startDate) { LocalDate.parse(cycle.startDate) }
    // This single week value drives the header text, the report button and the number of tiles in
    // WeeksStrip.
    val week = CycleCalendar.displayWeek(start, today)
    val goals by services.goals.goalsForCycle(cycle.id).collectAsState(initial = emptyList())

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(cycle.title, style = MaterialTheme.typography.h6)
            Text(
                "Неделя $week / 12  ·  ${formatRuShort(cycle.startDate)} — ${formatRuShort(cycle.endDate)}",
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
                style = MaterialTheme.typography.caption,
            )
        }
        TextButton(onClick = onClose) { Text("Закрыть") }
    }
    Spacer(Modifier.height(12.dp))
    // Opens the report for the week computed above, through the same reporting flag that
    // WeeksStrip tiles set.
    Button(onClick = { onReport(week) }) { Text("Отчёт за неделю $week") }
    Spacer(Modifier.height(10.dp))

    // Reusing onReport lets any earlier week tile open the same report screen with its own week
    // number.
    WeeksStrip(services, cycle.id, week, onOpen = onReport)
    Spacer(Modifier.height(12.dp))

    for (g in goals) {
        GoalCard(services, g, dark, onClick = { onEditGoal(g) })
        Spacer(Modifier.height(8.dp))
    }
    // The add button gives way to a limit notice once the goal count reaches MAX_GOALS. For
    // example, three goals render "+ Цель (3/MAX_GOALS)" with the constant's value filled in.
    if (goals.size < GoalRepository.MAX_GOALS) {
        OutlinedButton(onClick = onAddGoal) { Text("+ Цель (${goals.size}/${GoalRepository.MAX_GOALS})") }
    } else {
        Text(
            "Достигнут лимит ${GoalRepository.MAX_GOALS} целей.",
            color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.caption,
        )
    }
}

@Composable
private fun WeeksStrip(services: AppServices, cycleId: String, currentWeek: Int, onOpen: (Int) -> Unit) {
    val reports by services.reports.reportsForCycle(cycleId).collectAsState(initial = emptyList())
    // The set of week numbers that have a stored report is rebuilt only when the reports list
    // changes, so each tile's membership test is a set lookup.
    val sealed = remember(reports) { reports.map { it.weekNumber }.toSet() }
    Text("Отчёты по неделям", style = MaterialTheme.typography.subtitle2)
    Spacer(Modifier.height(4.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only weeks 1 through the current week get tiles, so future weeks never appear. A current
        // week below 1 gives an empty range and no tiles.
        for (w in 1..currentWeek) {
            val isCur = w == currentWeek
            val has = w in sealed
            // The current week takes precedence over having a report. For example, with
            // currentWeek 4, a reported week 4 still gets the 0.2 tint and border, while a
            // reported week 2 gets 0.08. The dot shows in both cases.
            val bg = when {
                isCur -> MaterialTheme.colors.primary.copy(alpha = 0.2f)
                has -> MaterialTheme.colors.primary.copy(alpha = 0.08f)
                else -> MaterialTheme.colors.onSurface.copy(alpha = 0.05f)
            }
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(6.dp)).background(bg)
                    .border(if (isCur) 1.dp else 0.dp,
                        if (isCur) MaterialTheme.colors.primary else Color.Transparent,
                        RoundedCornerShape(6.dp))
                    .clickable { onOpen(w) },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "$w",
                        fontWeight = if (isCur) FontWeight.Medium else FontWeight.Normal,
                        style = MaterialTheme.typography.caption,
                    )
                    if (has) Text(
                        "•", color = MaterialTheme.colors.primary, style = MaterialTheme.typography.overline,
                    )
                }
            }
        }
    }
}

@Composable
private fun GoalCard(services: AppServices, goal: Goal, dark: Boolean, onClick: () -> Unit) {
    val checklist by services.goals.checklistForGoal(goal.id).collectAsState(initial = emptyList())
    val metrics by services.goals.metricsForGoal(goal.id).collectAsState(initial = emptyList())
    // Counts completed checklist items to fill the "done / total" caption, which is shown only
    // when the checklist is non-empty.
    val doneCount = checklist.count { it.completed }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .border(1.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A goal without a color gets a faint onSurface dot instead of being left blank.
            val c = goal.color?.toComposeColor(dark) ?: MaterialTheme.colors.onSurface.copy(alpha = 0.2f)
            Box(Modifier.size(12.dp).clip(CircleShape).background(c))
            Spacer(Modifier.width(8.dp))
            Text(
                inlineMarkdown(goal.title),
                style = MaterialTheme.typography.subtitle1,
                fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (checklist.isNotEmpty()) {
            Text(
                "Чек-лист $doneCount / ${checklist.size}",
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.caption,
            )
        }
        for (m in metrics) {
            Spacer(Modifier.height(6.dp))
            Text(metricSummary(m), style = MaterialTheme.typography.body2)
            LinearProgressIndicator(
                progress = m.progress.coerceIn(0.0, 1.0).toFloat(),
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                color = goal.color?.toComposeColor(dark) ?: MaterialTheme.colors.primary,
            )
        }
        // The hint appears only when the goal has neither checklist items nor metrics.
        if (checklist.isEmpty() && metrics.isEmpty()) {
            Text(
                "Нет чек-листа и метрик — нажмите, чтобы добавить.",
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.5f),
                style = MaterialTheme.typography.caption,
            )
        }
    }
}

@Composable
private fun CycleHistory(past: List<Cycle>, onOpen: (Cycle) -> Unit) {
    // The expanded flag is local and remembered without a key, so the history starts collapsed
    // each time this section enters composition.
    var expanded by remember { mutableStateOf(false) }
    Text(
        "${if (expanded) "▼" else "▶"} История циклов · ${past.size}",
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable { expanded = !expanded }
            .padding(vertical = 8.dp),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.subtitle2,
    )
    if (expanded) {
        // Rows follow the order of the list passed in, which is the history flow's order after the
        // ACTIVE filter.
        for (c in past) {
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(c) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(c.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${formatRuShort(c.startDate)} — ${formatRuShort(c.endDate)} · ${statusRu(c.status)}",
                        color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.caption,
                    )
                }
                Text(
                    "›",
                    color = MaterialTheme.colors.onBackground.copy(alpha = 0.4f),
                )
            }
            Divider()
        }
    }
}

/**
 * This is an exhaustive when over CycleStatus, so adding a new status breaks compilation until it
 * is given a label here.
 */
private fun statusRu(s: CycleStatus): String = when (s) {
    CycleStatus.ACTIVE -> "активен"
    CycleStatus.COMPLETED -> "завершён"
    CycleStatus.CANCELED -> "отменён"
}
