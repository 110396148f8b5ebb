package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.PlanTarget
import dev.fenvotix.todo.model.Task

/**
 * A collapsible section. Tapping anywhere on the header row toggles the task list, and the header
 * always shows the task count.
 */
@Composable
private fun DashboardSection(
    title: String,
    tasks: List<Task>,
    dark: Boolean,
    services: AppServices,
    startExpanded: Boolean,
    accentError: Boolean = false,
) {
    // Only the first startExpanded is used. Later changes to it are ignored, and the state resets
    // when the section leaves composition.
    var expanded by remember { mutableStateOf(startExpanded) }
    Row(
        Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The error colour applies only when accentError is set and tasks is non-empty, so an
        // empty section keeps the normal colour. The weight pushes the count to the row's end.
        Text(
            (if (expanded) "▼" else "▶") + " " + title,
            color = if (accentError && tasks.isNotEmpty()) MaterialTheme.colors.error else MaterialTheme.colors.onBackground,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.subtitle2,
            modifier = Modifier.weight(1f),
        )
        Text(
            "${tasks.size}",
            color = MaterialTheme.colors.onBackground.copy(alpha = 0.5f),
            style = MaterialTheme.typography.caption,
        )
    }
    if (expanded) {
        if (tasks.isEmpty()) {
            Text(
                "Пусто",
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.4f),
                style = MaterialTheme.typography.caption,
                modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            )
        } else {
            // The callbacks are remembered, keyed on services and task, so TaskRow gets the same
            // lambda instances until either key changes.
            tasks.forEach { task ->
                val onToggle: (Boolean) -> Unit = remember(services, task) {
                    { isCompleted -> services.tasks.setCompleted(task.id, isCompleted) }
                }
                val onSchedule: (PlanTarget) -> Unit = remember(services, task) {
                    { target -> services.tasks.schedule(task.id, target) }
                }
                val onDelete: () -> Unit = remember(services, task) {
                    { services.tasks.delete(task.id) }
                }
                TaskRow(
                    task,
                    dark,
                    modifier = Modifier.fillMaxWidth(),
                    onToggle = onToggle,
                    onSchedule = onSchedule,
                    onDelete = onDelete,
                )
                Divider()
            }
        }
    }
    // The spacer is added even when the section is collapsed.
    Spacer(Modifier.height(8.dp))
}
