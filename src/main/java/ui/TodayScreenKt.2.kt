package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices

// Habits on the today screen: a header, one toggleable row per habit and a done counter.
// A habit counts as done for a day when "<id>|<date>" is among the completed cells.
@Composable
private fun HabitsBlock(services: AppServices, date: String, dark: Boolean, onOpen: () -> Unit) {
    val habits by services.habits.active().collectAsState(initial = emptyList())
    val cells by services.habits.completedCells().collectAsState(initial = emptySet())
    // Uses the same "<id>|<date>" key as each row, so the count always matches the rows shown as
    // done.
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

    // Both flows start empty, so this prompt can show for a moment before the first habit list
    // arrives.
    if (habits.isEmpty()) {
        Text(
            "Нет привычек — добавить →",
            style = MaterialTheme.typography.caption,
            color = MaterialTheme.colors.primary,
            modifier = Modifier
                .clickable(onClick = onOpen)
                .padding(top = 4.dp),
        )
        // Returning here also skips the counter, so an empty list never shows "0 / 0".
        return
    }

    Spacer(Modifier.height(6.dp))

    habits.forEach { habit ->
        val done = cells.contains("${habit.id}|$date")
        // Keyed on date so the row never keeps a lambda that toggles a previous day after the date
        // changes.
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
            // The title takes the remaining width and is cut to one line, keeping the mark at the
            // right edge.
            Text(
                habit.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // A habit with no colour gets the theme primary here, but a faded dot on the left.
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
