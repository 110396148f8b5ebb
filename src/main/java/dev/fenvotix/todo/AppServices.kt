/*
 * Builds the app's object graph from a SQL driver, an HTTP client, a coroutine scope and a
 * notifier. It opens the database, makes one remote applier per synced entity name, and hands that
 * map to both the sync engine and the backup service. It then builds each repository on the shared
 * database, sync engine and clock. Kotlin runs property initializers in declaration order, so each
 * property may only use the ones above it. The init block runs after all of them, links
 * repositories through their callback hooks, and starts the timer last.
 */
package dev.fenvotix.todo

import app.cash.sqldelight.db.SqlDriver

import dev.fenvotix.todo.data.BackupService
import dev.fenvotix.todo.data.CycleRepository
import dev.fenvotix.todo.data.DayOrderRepository
import dev.fenvotix.todo.data.GoalRepository
import dev.fenvotix.todo.data.HabitRepository
import dev.fenvotix.todo.data.PomodoroSessionRepository
import dev.fenvotix.todo.data.ProjectRepository
import dev.fenvotix.todo.data.ReportRepository
import dev.fenvotix.todo.data.SettingsRepository
import dev.fenvotix.todo.data.TaskChecklistRepository
import dev.fenvotix.todo.data.TaskRepository
import dev.fenvotix.todo.data.TodayModel
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.pomodoro.PomodoroController
import dev.fenvotix.todo.pomodoro.PomodoroNotifier
import dev.fenvotix.todo.sync.RemoteApplier
import dev.fenvotix.todo.sync.SyncApi
import dev.fenvotix.todo.sync.SyncEngine
import dev.fenvotix.todo.time.TimeProvider

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import kotlin.coroutines.CoroutineContext

/** App composition root: the database, every repository and the sync, timer and backup
 * services, wired together with the hooks between them. */
class AppServices(
    driver: SqlDriver,
    httpClient: HttpClient,
    scope: CoroutineScope,
    pomodoroNotifier: PomodoroNotifier,
    queryContext: CoroutineContext = Dispatchers.IO,
) {
    val db: TodoDb = TodoDb(driver)
    val time = TimeProvider()
    val settings = SettingsRepository(db)

    /** Each entity under the name its repository syncs it as. */
    private val appliers: Map<String, RemoteApplier> = mapOf(
        TaskRepository.ENTITY to TaskRepository.applier(db),
        ProjectRepository.ENTITY to ProjectRepository.applier(db),
        DayOrderRepository.ENTITY to DayOrderRepository.applier(db),
        PomodoroSessionRepository.ENTITY to PomodoroSessionRepository.applier(db),
        TaskChecklistRepository.ENTITY to TaskChecklistRepository.applier(db),
        HabitRepository.HABIT_ENTITY to HabitRepository.habitApplier(db),
        HabitRepository.RECORD_ENTITY to HabitRepository.recordApplier(db),
        CycleRepository.ENTITY to CycleRepository.applier(db),
        GoalRepository.GOAL_ENTITY to GoalRepository.goalApplier(db),
        GoalRepository.CHECKLIST_ENTITY to GoalRepository.checklistApplier(db),
        GoalRepository.METRIC_ENTITY to GoalRepository.metricApplier(db),
        ReportRepository.REPORT_ENTITY to ReportRepository.reportApplier(db),
        ReportRepository.SNAPSHOT_ENTITY to ReportRepository.snapshotApplier(db),
    )

    /**
     * The server config is read inside a lambda, so SyncApi gets the settings as they are each
     * time it calls it rather than a copy taken at construction.
     */
    val syncApi = SyncApi(httpClient) { settings.serverConfig() }
    /**
     * time::nowMillis passes the clock function itself, not one reading of it.
     */
    val sync = SyncEngine(syncApi, db, appliers, scope, time::nowMillis)

    /**
     * dayOrder is built before tasks because TaskRepository takes it as an argument; TodayModel
     * below needs both.
     */
    val dayOrder = DayOrderRepository(db, sync, time, queryContext)
    val tasks = TaskRepository(db, sync, dayOrder, time, queryContext)
    val projects = ProjectRepository(db, sync, time, queryContext)
    val today = TodayModel(tasks, dayOrder, time)
    val sessions = PomodoroSessionRepository(db, sync, time, queryContext)
    val habits = HabitRepository(db, sync, time, queryContext)
    val cycles = CycleRepository(db, sync, time, queryContext)
    val goals = GoalRepository(db, sync, time, queryContext)
    val reports = ReportRepository(db, sync, time, queryContext)
    val taskChecklist = TaskChecklistRepository(db, sync, time, queryContext)
    val pomodoro = PomodoroController(db, sessions, tasks, time, scope, pomodoroNotifier)
    /**
     * Gets the same applier map as sync and the schema version of the database it opened.
     */
    val backup = BackupService(db, appliers, TodoDb.Schema.version, time::nowMillis)

    init {
        // The hooks are set here rather than passed to constructors, because taskChecklist and
        // pomodoro are created after tasks.
        tasks.onTaskDeleted = { taskChecklist.deleteForTask(it) }
        tasks.onTaskDeactivated = { pomodoro.onTaskGone(it) }
        tasks.onInstanceCreated = { from, to -> taskChecklist.copyTo(from, to) }
        // Chain repair after remote changes: a pull can bring a second active instance.
        sync.afterApply = { tasks.dedupeRecurrenceInstances() }
        // Runs last, once every property and hook is in place.
        pomodoro.startTicking()
    }

    /** Deletes the project and its tasks; the tasks go through [TaskRepository.delete] so their
     * hooks run. */
    fun deleteProject(id: String) {
        // executeAsList reads every matching row before the first delete runs; projectTasks
        // returns tasks of any status that are not soft-deleted and have no recurrence rule.
        db.todoQueries.projectTasks(id).executeAsList().forEach { tasks.delete(it.id) }
        // The project row is deleted only after its tasks.
        projects.delete(id)
    }
}
