package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.CycleCalendar
import kotlinx.datetime.LocalDate

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.subtitle2,
        color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun CycleBlock(services: AppServices, today: LocalDate, onOpen: () -> Unit) {
    // The initial value from activeNow() fills the first frame so the block doesn't render the
    // empty state before the flow emits.
    val cycle by services.cycles.active().collectAsState(services.cycles.activeNow())
    // The whole block is clickable in both states, so the same onOpen serves viewing and creating.
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        // A local copy lets the compiler smart-cast, which it can't do on a delegated property.
        val c = cycle
        if (c != null) {
            // LocalDate.parse throws if startDate isn't an ISO date.
            val week = CycleCalendar.displayWeek(LocalDate.parse(c.startDate), today)
            Text("🎯 НЕДЕЛЯ $week / 12", style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.Medium)
            Text(c.title, style = MaterialTheme.typography.caption, color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f))
        } else {
            Text("🎯 12 НЕДЕЛЬ", style = MaterialTheme.typography.subtitle2, color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f), fontWeight = FontWeight.Medium)
            Text("Нет активного цикла — создать →", style = MaterialTheme.typography.caption, color = MaterialTheme.colors.primary)
        }
    }
}
