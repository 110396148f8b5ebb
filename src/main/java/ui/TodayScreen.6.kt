package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.model.Pomodoro
import dev.fenvotix.todo.model.Task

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
        // When the summed estimate is zero, the pomodoro label and duration are skipped and only
        // the task count shows.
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
