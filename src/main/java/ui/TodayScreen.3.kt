package ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.AppServices
import kotlinx.datetime.LocalDate

// Dashboard screen: collects the day's task flows, shows the date heading and the
// cycle and habits blocks, and lays out the four task sections in a scrollable column.
@Composable
fun DashboardScreen(services: AppServices, dark: Boolean, onNavigate: (Dest) -> Unit = {}) {
    // The flow is remembered without a key so recomposition does not create a new flow and restart
    // collection; services.today.date is shown until the first emission.
    val date by remember { services.today.dateFlow() }.collectAsState(services.today.date)
    // Keyed on date, so parsing reruns only when the date string changes; LocalDate.parse expects
    // ISO yyyy-MM-dd text and throws otherwise.
    val today = remember(date) { LocalDate.parse(date) }
    // Each section starts from an empty list and shows nothing until its flow emits.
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

        // CycleBlock takes the parsed LocalDate, while HabitsBlock below takes the raw date
        // string.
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
