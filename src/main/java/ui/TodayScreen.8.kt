package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.model.Task

// Collapsible list of completed tasks; checking a row off again calls onUncheck with its id.
@Composable
private fun CompletedBlock(tasks: List<Task>, dark: Boolean, onUncheck: (String) -> Unit) {
    // Starts collapsed on each new composition; plain remember keeps the flag only while this
    // block stays in composition.
    var expanded by remember { mutableStateOf(false) }
    Spacer(Modifier.height(12.dp))
    // The header always shows, even for an empty list, where the count reads 0; tapping anywhere
    // on the full-width row toggles expansion.
    Text(
        (if (expanded) "▼" else "▶") + " Выполнено · " + tasks.size,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded }
            .padding(vertical = 8.dp),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.subtitle2
    )
    if (expanded) {
        // Each row's callback captures its own task's id.
        tasks.forEach { task ->
            TaskRow(task, dark, Modifier.fillMaxWidth(), { onUncheck(task.id) })
        }
    }
}
