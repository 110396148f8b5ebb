/*
 * Renders a project's page and a create-project dialog with Compose, sending each user action
 * straight to services.projects, services.tasks or services.deleteProject instead of keeping local
 * copies of the data. ProjectScreen subscribes to the project's task flow, so task changes redraw
 * the list. The project itself is read only per key, so title and color edits appear only after
 * the rename dialog closes. The delete and rename dialogs open and close through boolean state
 * flags, and NewProjectDialog reports back to its caller through onDismiss and onCreated.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.TodoColor

// Project page: header with color, title and actions, a task composer and
// the project's task list.
@Composable
fun ProjectScreen(services: AppServices, projectId: String, dark: Boolean, onDeleted: () -> Unit) {
    // renaming both opens the rename dialog and keys the project lookup below, so closing the
    // dialog (true to false) re-reads the saved title and color.
    val renaming = remember { mutableStateOf(false) }
    // Looked up per projectId and again when the rename dialog closes; it is not observed, unlike
    // the task flow below.
    val project = remember(projectId, renaming.value) { services.projects.get(projectId) }
    // collectAsState starts from an empty list, so no rows are shown until the flow first emits.
    val tasks by services.tasks.projectTasks(projectId).collectAsState(emptyList())
    // Kept as a TextFieldValue rather than a String, so the cursor and selection survive
    // recomposition and are handed to editShortcuts with the text.
    val text = remember { mutableStateOf(TextFieldValue("")) }
    val confirmDelete = remember { mutableStateOf(false) }

    // A null project shows only a centered message, and the early return skips the header,
    // composer, list and both dialogs, so the code below never needs null checks on project.
    if (project == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            Alignment.Center,
        ) { Text("Проект не найден") }
        return
    }

    // Every task row sits in one scrolling Column, so all rows are composed at once rather than
    // lazily.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot and its spacer appear only when the project has a color; toComposeColor
            // receives dark so the dot follows the current theme.
            project.color?.let {
                Box(
                    modifier = Modifier.size(14.dp).clip(CircleShape)
                        .background(it.toComposeColor(dark)),
                )
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) lets the title fill the space the two buttons leave and pushes them to
            // the end of the row.
            Text(
                project.title,
                style = MaterialTheme.typography.h5,
                modifier = Modifier.weight(1f).clickable { renaming.value = true },
            )
            // Archiving applies at once, with no confirmation and without leaving the screen,
            // unlike delete.
            TextButton(onClick = { services.projects.setArchived(projectId, true) }) {
                Text("В архив")
            }
            // Only raises the confirmation flag; the project is removed by the dialog further
            // down.
            TextButton(onClick = { confirmDelete.value = true }) {
                Text("Удалить")
            }
        }
        Spacer(Modifier.padding(top = 8.dp))
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth().editShortcuts(text.value) { text.value = it },
            placeholder = { Text(Strings.addTodoHint) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                val t = text.value.text.trim()
                if (t.isNotEmpty()) {
                    // Reached only after trimming yields non-blank text: "  milk " creates a task
                    // "milk" and clears the field, while "   " creates nothing and leaves the
                    // field as typed.
                    services.tasks.create(t, projectId = projectId)
                    text.value = TextFieldValue("")
                }
            }),
        )
        Spacer(Modifier.padding(top = 8.dp))
        // Each row's callbacks capture that row's own task.id, so toggling, planning or deleting
        // touches only that task.
        for (task in tasks) {
            TaskRow(
                task = task,
                dark = dark,
                modifier = Modifier.fillMaxWidth(),
                onToggle = { services.tasks.setCompleted(task.id, it) },
                onPlan = { target -> services.tasks.schedule(task.id, target) },
                onDelete = { services.tasks.delete(task.id) },
            )
            Divider()
        }
    }

    // On confirm, the flag is cleared and the project is deleted through services.deleteProject
    // rather than services.projects; only then is onDeleted called, so the caller can leave this
    // screen.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    services.deleteProject(projectId)
                    onDeleted()
                }) {
                    Text("Удалить")
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Отмена") } },
            title = { Text("Удалить проект?") },
            text = { Text("Проект «${project.title}» будет удалён.") },
        )
    }

    if (renaming.value) {
        // nameState and colorState are remembered inside this branch, so they are dropped when the
        // dialog closes and restart from the current title and color on each opening; cancelling
        // discards the edits.
        val nameState = remember { mutableStateOf(TextFieldValue(project.title)) }
        val colorState = remember { mutableStateOf(project.color) }
        // Save stays disabled while the name is blank; it passes the trimmed name, the chosen
        // color and the unchanged description to edit.
        AlertDialog(
            onDismissRequest = { renaming.value = false },
            confirmButton = {
                TextButton(
                    enabled = nameState.value.text.isNotBlank(),
                    onClick = {
                        services.projects.edit(
                            projectId,
                            nameState.value.text.trim(),
                            project.description,
                            colorState.value,
                        )
                        renaming.value = false
                    },
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { renaming.value = false }) { Text("Отмена") } },
            title = { Text("Переименовать проект") },
            text = {
                Column {
                    OutlinedTextField(
                        value = nameState.value,
                        onValueChange = { nameState.value = it },
                        modifier = Modifier.fillMaxWidth().editShortcuts(nameState.value) { nameState.value = it },
                        placeholder = { Text("Название") },
                        singleLine = true,
                    )
                    Spacer(Modifier.padding(top = 12.dp))
                    // The chosen color is held in colorState and is stored only when Save is
                    // pressed.
                    ColorPicker(colorState.value, dark) { colorState.value = it }
                }
            },
        )
    }
}

// Modal with project title + a color picker.
@Composable
fun NewProjectDialog(
    services: AppServices,
    dark: Boolean,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
) {
    // Starts with an empty title and no color (null); both reset whenever the dialog leaves
    // composition.
    val title = remember { mutableStateOf(TextFieldValue("")) }
    val color = remember { mutableStateOf<TodoColor?>(null) }
    // Create is enabled only for a non-blank title and passes the trimmed title and a possibly
    // null color; the returned id goes to onCreated, and the dialog never calls onDismiss itself,
    // so closing it is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = title.value.text.isNotBlank(),
                onClick = {
                    val id = services.projects.create(title.value.text.trim(), color.value)
                    onCreated(id)
                },
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Новый проект") },
        text = {
            Column {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    modifier = Modifier.fillMaxWidth().editShortcuts(title.value) { title.value = it },
                    placeholder = { Text("Название") },
                    singleLine = true,
                )
                Spacer(Modifier.padding(top = 12.dp))
                ColorPicker(color.value, dark) { color.value = it }
            }
        },
    )
}
