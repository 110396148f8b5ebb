package ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.Pomodoro

// The today screen: gathers the day's data, lays out the stats, the quick-add field and the task sections.
@Composable
fun TodayScreen(services: AppServices, dark: Boolean) {
    // Seeded with services.today.date so the first frame has a date before the flow emits.
    val date by remember { services.today.dateFlow() }.collectAsState(services.today.date)
    val tasks by remember { services.today.todayList() }.collectAsState(emptyList())
    val completed by remember { services.today.completed() }.collectAsState(emptyList())
    // Keyed on date so the count flow is rebuilt when the day changes; without the key it would
    // keep counting the first date.
    val donePomodoros by remember(date) { services.sessions.countOnDateFlow(date) }.collectAsState(0L)
    val estimateSum by remember { services.today.dayEstimate() }.collectAsState(0)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(formatRuFull(date), style = MaterialTheme.typography.h5, modifier = Modifier.padding(bottom = 12.dp))

        val todayDone = completed.size
        // The stats block is hidden only when all three numbers are zero; once shown, the
        // "Выполнено" row appears even at zero.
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

        QuickAdd { services.today.add(it) }

        // groupBy keeps each task's order from tasks within its section. The whole map goes to
        // sectionQueue along with the section's own list.
        val bySection = tasks.groupBy { it.section }
        val urgent = bySection[DaySection.URGENT].orEmpty()
        val day = bySection[DaySection.DAY].orEmpty()
        val evening = bySection[DaySection.EVENING].orEmpty()
        // The collapsed state is read from LayoutPrefs once, and each toggle writes it back.
        var eveningCollapsed by remember { mutableStateOf(LayoutPrefs.loadEveningCollapsed()) }

        if (urgent.isNotEmpty()) {
            DaySectionHeader("Влёт", urgent)
            sectionQueue(dark, bySection, services, DaySection.URGENT, urgent)
        }
        // The "Сегодня" header appears only when another section is shown too, so day tasks on
        // their own are listed without a header.
        if (day.isNotEmpty() && (urgent.isNotEmpty() || evening.isNotEmpty())) {
            DaySectionHeader("Сегодня", day)
        }
        sectionQueue(dark, bySection, services, DaySection.DAY, day)
        if (evening.isNotEmpty()) {
            DaySectionHeader(
                title = "Сегодня вечером",
                tasks = evening,
                collapsed = eveningCollapsed,
                onToggle = { eveningCollapsed = !eveningCollapsed; LayoutPrefs.saveEveningCollapsed(eveningCollapsed) },
            )
            // When collapsed, the header still shows its tasks, but the queue is not drawn.
            if (!eveningCollapsed) sectionQueue(dark, bySection, services, DaySection.EVENING, evening)
        }

        if (completed.isNotEmpty()) {
            CompletedBlock(
                tasks = completed,
                dark = dark,
                onToggle = { id -> services.today.setCompleted(id, false) }, // передаю явно completed=false, не инверсию.
            )
        }
    }
}

private val ROW_HEIGHT = 56.dp
