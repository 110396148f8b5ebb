/*
 * Shows a dialog that creates a habit when `habit` is null and edits it otherwise. Title,
 * description and colour live in local Compose state, seeded from `habit`, until Save hands them
 * to `services.habits`. Save, Archive and Delete each call `onDismiss` after their service call,
 * so the caller must stop showing the dialog then.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.Habit

@Composable
fun HabitEditDialog(services: AppServices, habit: Habit?, dark: Boolean, onDismiss: () -> Unit) {
    // `remember` has no key, so these fields are seeded from `habit` only on first composition.
    // Passing a different habit to a dialog that is already showing keeps the old text.
    var title by remember { mutableStateOf(TextFieldValue(habit?.title ?: "")) }
    var desc by remember { mutableStateOf(TextFieldValue(habit?.description ?: "")) }
    var color by remember { mutableStateOf(habit?.color) }

    fun save() {
        val t = title.text.trim()
        // The confirm button is disabled when the title is blank, so this check is a second guard.
        // If it returns, the dialog stays open.
        if (t.isEmpty()) return
        // The description is stored untrimmed. Whitespace-only text such as "  " becomes null, but
        // " x " is kept with its spaces.
        val description = desc.text.ifBlank { null }
        // `color` may still be null here, for example for a new habit whose colour was never
        // picked. It is passed to `create` as null.
        if (habit == null) services.habits.create(t, description, color)
        else services.habits.edit(habit.id, t, description, color)
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { save() }, enabled = title.text.isNotBlank()) { Text("Сохранить") } },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Archive and Delete need an existing id, so they appear only when editing.
                if (habit != null) {
                    TextButton(onClick = { services.habits.archive(habit.id); onDismiss() }) { Text("Архив") }
                    TextButton(onClick = { services.habits.delete(habit.id); onDismiss() }) { Text("Удалить") }
                }
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
        title = { Text(if (habit == null) "Новая привычка" else "Привычка") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = title, onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth().editShortcuts(title) { title = it },
                    label = { Text("Название") }, singleLine = true,
                )
                Spacer(Modifier.padding(top = 8.dp))
                OutlinedTextField(
                    value = desc, onValueChange = { desc = it },
                    modifier = Modifier.fillMaxWidth().editShortcuts(desc) { desc = it },
                    label = { Text("Описание") }, singleLine = false, maxLines = 4,
                )
                Spacer(Modifier.padding(top = 12.dp))
                Text("Цвет", style = MaterialTheme.typography.caption)
                Spacer(Modifier.padding(top = 4.dp))
                // Picking a colour only updates local state. Nothing is saved until Save is
                // pressed.
                ColorPicker(selected = color, dark = dark) { color = it }
            }
        }
    )
}
