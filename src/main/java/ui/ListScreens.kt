/*
 * Renders four task list screens (inbox, someday, plan and archive), each collecting a task flow
 * from AppServices into Compose state that starts as an empty list. Every screen is a scrolling
 * column with a title, followed by either an empty hint or task rows, grouped by a task field on
 * all screens except the inbox. Row actions write back through services.tasks, and the lists
 * change only when their flows emit again. Inbox, someday and plan rows share ListTaskRow, while
 * archive rows pass only the completion toggle.
 */
package ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.Pomodoro
import dev.fenvotix.todo.model.Task

@Composable
private fun EmptyHint(text: String) {
    // Centres the hint in the available space and draws it in the onSurface colour at half
    // opacity.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colors.onSurface.copy(alpha = 0.5f))
    }
}

@Composable
private fun ScreenTitle(text: String) {
    Text(text, style = MaterialTheme.typography.h5, modifier = Modifier.padding(bottom = 12.dp))
}

// --- Входящие: захват задачи и неразобранные задачи ---

@Composable
fun InboxScreen(services: AppServices, dark: Boolean) {
    // The initial empty list means the "Пусто" hint shows until inbox() first emits, even if tasks
    // already exist.
    val tasks by services.tasks.inbox().collectAsState(emptyList())

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Входящие")
        // Whatever QuickAdd hands back goes unchanged to create; a new task shows up here only
        // once inbox() emits it.
        QuickAdd { services.tasks.create(it) }
        if (tasks.isEmpty()) {
            EmptyHint("Пусто")
        } else {
            tasks.forEach { task -> ListTaskRow(services, task, dark) }
        }
    }
}

// --- Когда-нибудь: группировка по проекту ---

@Composable
fun SomedayScreen(services: AppServices, dark: Boolean) {
    val tasks by services.tasks.someday().collectAsState(emptyList())
    val projects by services.projects.active().collectAsState(emptyList())
    // Keyed on projects, so the id-to-title map is rebuilt only when the active project list
    // changes, not on every recomposition.
    val projectTitles = remember(projects) { projects.associate { it.id to it.title } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Когда-нибудь")
        if (tasks.isEmpty()) {
            EmptyHint("Пусто")
        } else {
            // groupBy keeps groups in the order each key first appears, so header order follows
            // the order someday() delivers tasks.
            tasks.groupBy { it.projectId }.forEach { (projectId, list) ->
                val name = projectId?.let { projectTitles[it] } ?: "Без проекта"
                Text(
                    name,
                    style = MaterialTheme.typography.subtitle2,
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                )
                list.forEach { task -> ListTaskRow(services, task, dark) }
            }
        }
    }
}

// --- Планы: группировка по дате ---

@Composable
fun PlanScreen(services: AppServices, dark: Boolean) {
    val tasks by services.tasks.plan().collectAsState(emptyList())

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Планы")
        if (tasks.isEmpty()) {
            EmptyHint("Нет запланированных задач")
        } else {
            // Tasks with a null scheduledDate form one group whose header label is an empty
            // string.
            tasks.groupBy { it.scheduledDate }.forEach { (date, list) ->
                val sum = Pomodoro.sumEstimates(list)
                val label = date?.formatRuFull().orEmpty()
                // Подзаголовок дня; при ненулевой сумме оценок — с иконкой помидора.
                if (sum > 0) {
                    PomodoroLabel(
                        text = "$label · $sum",
                        style = MaterialTheme.typography.subtitle2,
                        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                    )
                } else {
                    Text(label, style = MaterialTheme.typography.subtitle2,
                        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                }
                list.forEach { task -> ListTaskRow(services, task, dark) }
            }
        }
    }
}

// --- Архив: выполненные, по дате выполнения ---

@Composable
fun ArchiveScreen(services: AppServices, dark: Boolean) {
    val tasks by services.tasks.archive().collectAsState(emptyList())

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Архив")
        if (tasks.isEmpty()) {
            EmptyHint("Пока ничего не выполнено")
        } else {
            // Groups by completion date in list order; a null completedDate yields one group with
            // an empty header.
            tasks.groupBy { it.completedDate }.forEach { (date, list) ->
                Text(
                    date?.formatRuFull().orEmpty(),
                    style = MaterialTheme.typography.subtitle2,
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                )
                list.forEach { task ->
                    // В архиве доступно только переключение отметки выполнения.
                    TaskRow(
                        task = task,
                        dark = dark,
                        modifier = Modifier.fillMaxWidth(),
                        onToggle = { services.tasks.setCompleted(task.id, it) },
                    )
                    // A divider follows every archived row, including the last one in each group.
                    Divider()
                }
            }
        }
    }
}

/**
 * Строка списков «Входящие», «Когда-нибудь» и «Планы»: отметка выполнения, планирование
 * и удаление задачи.
 */
@Composable
private fun ListTaskRow(services: AppServices, task: Task, dark: Boolean) {
    // Each callback captures task.id, so the action targets the task this row was composed with
    // rather than the row's position.
    TaskRow(
        task = task,
        dark = dark,
        modifier = Modifier.fillMaxWidth(),
        onToggle = { services.tasks.setCompleted(task.id, it) },
        onPlan = { services.tasks.schedule(task.id, it) },
        onDelete = { services.tasks.delete(task.id) },
    )
    // Keeps the row-then-divider layout identical to the archive screen's rows.
    Divider()
}
