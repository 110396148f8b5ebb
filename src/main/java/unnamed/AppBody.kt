/*
 * Composes the window's top-level body from the services. It collects projects, checklist progress
 * and timer state, and hands descendants callbacks and lookups through composition locals. It then
 * renders the main content with up to three dialogs layered on top: task editor, timer-reset
 * confirmation and new project. Each dialog shows only while its remembered state is set.
 * Descendants' callbacks write that state, and recomposition opens or closes the matching dialog.
 */
package unnamed

import androidx.compose.material.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.Task
import dev.fenvotix.todo.pomodoro.StartResult

import ui.Dest
import ui.LayoutPrefs
import ui.LocalChecklistProgress
import ui.LocalProjects
import ui.LocalSetEstimate
import ui.LocalSetSection
import ui.LocalStartTimer
import ui.LocalTaskEditor
import ui.LocalToday
import ui.NewProjectDialog
import ui.TaskEditDialog
import ui.TodayDates

class AppBody(
    private val services: AppServices,
    private val dark: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Window-level navigation and dialog state, starting at the Dashboard.
        val dest = remember { mutableStateOf<Dest>(Dest.Dashboard) }
        val newProject = remember { mutableStateOf(false) }
        // Id of the task whose timer start awaits confirmation; null keeps the confirmation dialog
        // hidden.
        val confirmStart = remember { mutableStateOf<String?>(null) }
        // Read from LayoutPrefs only on first composition; later recompositions reuse the
        // remembered value.
        val sidebarWidth = remember { mutableStateOf(LayoutPrefs.loadSidebarWidth().dp) }
        val minimized = remember { mutableStateOf(false) }

        // Edit-card state. Null = card closed; non-null carries the Task to edit.
        val editing = remember { mutableStateOf<Task?>(null) }

        val allProjects by services.projects.all().collectAsState(emptyList())
        // Keyed on allProjects, so the id-to-project map is rebuilt only when a new list is
        // collected.
        val projectMap = remember(allProjects) { allProjects.associateBy { it.id } }
        // Checklist progress per task.
        val progressByTask by services.taskChecklist.progressByTask().collectAsState(emptyMap())

        // "Today's local date" — a reactive snapshot the day/due badges read, kept up to date by the
        // coroutine below.
        val todayDates = remember { mutableStateOf(TodayDates(services.time.todayStr(), services.time.tomorrowStr())) }
        // A Unit key starts this coroutine once and cancels it when the body leaves composition.
        LaunchedEffect(Unit) {
            refreshTodayDates(services, todayDates)
        }

        // Kept as a State object rather than delegated, so AppContent receives the State itself.
        val timerState = services.pomodoro.state.collectAsState()

        // The timer callback starts the timer through the pomodoro service. A NeedsConfirmReset
        // result stores the id to open the confirmation dialog; any other result un-minimizes the
        // timer.
        CompositionLocalProvider(
            LocalTaskEditor provides { t -> editing.value = t },
            LocalProjects provides projectMap,
            LocalChecklistProgress provides progressByTask,
            LocalToday provides todayDates.value,
            LocalStartTimer provides { id ->
                if (services.pomodoro.start(id) == StartResult.NeedsConfirmReset) confirmStart.value = id else minimized.value = false
            },
            // Persist estimate/section through the task store.
            LocalSetEstimate provides { id, n -> services.tasks.setEstimate(id, n) },
            LocalSetSection provides { id, s -> services.tasks.setSection(id, s) },
        ) {
            // The MutableState holders go in by reference, so AppContent can change destination,
            // minimized state, sidebar width and the new-project flag.
            AppContent(services, timerState, minimized, dark, projectMap, dest, newProject, sidebarWidth)

            // Edit task card. editing.value is null when the card is closed.
            editing.value?.let { task ->
                TaskEditDialog(services, task, dark, onDismiss = { editing.value = null })
            }
        }

        // Composed outside the provider block, so this dialog's content does not see the locals
        // supplied above.
        confirmStart.value?.let { pendingId ->
            AlertDialog(
                onDismissRequest = { confirmStart.value = null },
                confirmButton = { AppStartButton(services, pendingId, confirmStart, minimized) },
                dismissButton = { AppCancelButton(confirmStart) },
                title = { appConfirmTitle() },
                text = { appConfirmText() },
            )
        }

        // onCreated clears the flag first and then navigates to the new project.
        if (newProject.value) {
            // The dialog reports the new project's id; we then jump to it.
            NewProjectDialog(
                services = services,
                dark = dark,
                onDismiss = { newProject.value = false },
                onCreated = { id -> newProject.value = false; dest.value = Dest.Project(id) },
            )
        }
    }
}
