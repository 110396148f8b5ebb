package dev.fenvotix.todo.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.db.TodoQueries
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.Placement
import dev.fenvotix.todo.model.PlanTarget
import dev.fenvotix.todo.model.Pomodoro
import dev.fenvotix.todo.model.Recurrence
import dev.fenvotix.todo.model.Task
import dev.fenvotix.todo.model.TaskStatus
import dev.fenvotix.todo.model.TodoColor
import dev.fenvotix.todo.sync.RemoteApplier
import dev.fenvotix.todo.sync.SyncEngine
import dev.fenvotix.todo.time.TimeProvider
import java.time.DayOfWeek
import kotlin.coroutines.CoroutineContext
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate

/**
 * The task engine: CRUD, placement rules and recurrence materialization. Every mutation writes the
 * local database and registers the change with the sync engine.
 *
 * Recurrence model: a template task carries the [Recurrence] rule; instances are
 * separate tasks whose `recurrenceTemplateId` points at it, and at most one of them is active at a time.
 * On completing an instance, the next one is materialized via [Recurrence.nextAfter], counting from the
 * later of its completion date and its scheduled date.
 */
class TaskRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val dayOrder: DayOrderRepository,
    private val time: TimeProvider,
    private val queryContext: CoroutineContext,
) {
    private val queries get() = db.todoQueries

    // ── live views ───────────────────────────────────────────────────────────
    fun inbox(): Flow<List<Task>> = taskFlow { it.inboxTasks() }
    fun someday(): Flow<List<Task>> = taskFlow { it.somedayTasks() }

    /** Live overdue set as of a given client-local today. */
    fun overdueOn(date: String): Flow<List<Task>> = taskFlow { it.overdueTasks(date) }

    /** Live overdue set as of today. */
    fun overdue(): Flow<List<Task>> = overdueOn(time.todayStr())
    /**
     * The date is read once when the query is built, so a collected flow keeps the same day across
     * midnight. The same applies to today and overdue.
     */
    fun plan(): Flow<List<Task>> = taskFlow { it.planTasks(time.todayStr()) }

    /** Live active set for an arbitrary calendar day. */
    fun activeOnDate(date: String): Flow<List<Task>> = taskFlow { it.activeTasksOnDate(date) }

    /** Live active set for today. */
    fun today(): Flow<List<Task>> = activeOnDate(time.todayStr())
    fun projectTasks(projectId: String): Flow<List<Task>> = taskFlow { it.projectTasks(projectId) }
    fun completedOn(date: String): Flow<List<Task>> = taskFlow { it.completedTasksOnDate(date) }
    fun completedBetween(from: String, to: String): Flow<List<Task>> =
        taskFlow { it.completedTasksBetween(from, to) }
    fun completedToday(): Flow<List<Task>> = completedOn(time.todayStr())

    // ── pure reads (one-shot counts; never flow) ─────────────────────────────
    /** Active tasks for [date]. */
    fun countActiveOn(date: String): Int = queries.countActiveTasksOnDate(date).executeAsOne().toInt()

    /** Overdue tasks as of [date]. */
    fun countOverdue(date: String): Int = queries.countOverdueTasks(date).executeAsOne().toInt()

    fun countCompletedOn(date: String): Int = queries.countCompletedTasksOnDate(date).executeAsOne().toInt()
    fun archivePage(limit: Long, offset: Long): List<Task> =
        queries.completedTasksPaged(limit, offset).executeAsList().map { it.toDomain() }
    /**
     * Only the first page; use archivePage for more.
     */
    fun archive(limit: Long = 200): Flow<List<Task>> = taskFlow { it.completedTasksPaged(limit, 0) }

    operator fun get(id: String): Task? = queries.selectTask(id).executeAsOneOrNull()?.toDomain()

    // ── capture: title only; no project ⇒ straight to Inbox ─────────────────
    fun create(title: String, projectId: String? = null): String {
        val now = time.nowMillis()
        val task = Task(
            id = Uuid.random().toString(),
            title = title.take(MAX_TITLE),
            createdAt = now,
            updatedAt = now,
            projectId = projectId,
            placement = if (projectId == null) Placement.INBOX else Placement.SOMEDAY,
        )
        persist(task)
        return task.id
    }

    /** Today-first capture: creates the task and places it on Today at the bottom. */
    fun createOnToday(title: String): String {
        val now = time.nowMillis()
        val today = time.todayStr()
        val task = Task(
            id = Uuid.random().toString(),
            title = title.take(MAX_TITLE),
            createdAt = now,
            updatedAt = now,
            placement = Placement.SCHEDULED,
            scheduledDate = today,
        )
        persist(task)
        // The row is written before the day order references its id.
        dayOrder.append(today, task.id)
        return task.id
    }

    // ── placement / planning ─────────────────────────────────────────────────
    fun schedule(id: String, target: PlanTarget) {
        val task = get(id) ?: return
        val updated = when (target) {
            PlanTarget.Today -> task.copy(placement = Placement.SCHEDULED, scheduledDate = time.todayStr())
            PlanTarget.Tomorrow -> task.copy(placement = Placement.SCHEDULED, scheduledDate = time.tomorrowStr())
            PlanTarget.Someday -> task.copy(placement = Placement.SOMEDAY, scheduledDate = null)
            is PlanTarget.OnDate -> task.copy(placement = Placement.SCHEDULED, scheduledDate = target.date)
        }
        // Only Today has an order appended to; Tomorrow and a chosen date leave the day order
        // untouched.
        persist(updated.touched())
        // Moving something to Today APPENDS to the end of Today's order.
        if (target is PlanTarget.Today) dayOrder.append(time.todayStr(), id)
    }

    /**
     * Attaches/detaches the project (null = No project); assigning a project to an Inbox task also moves
     * it to Someday in the same write. Any other placement is left unchanged.
     */
    fun assignProject(id: String, projectId: String?) {
        val task = get(id) ?: return
        // Only Inbox moves to Someday; removing the project never returns a task to Inbox.
        val placement = if (projectId != null && task.placement == Placement.INBOX) Placement.SOMEDAY else task.placement
        persist(task.copy(projectId = projectId, placement = placement).touched())
    }

    fun edit(id: String, title: String, description: String?, color: TodoColor?) {
        val task = get(id) ?: return
        persist(
            task.copy(
                title = title.take(MAX_TITLE),
                description = description?.takeIf { it.isNotBlank() },
                // The color is editable only on a task without a project.
                color = if (task.projectId == null) color else task.color,
            ).touched(),
        )
    }

    // ── completion ───────────────────────────────────────────────────────────
    fun setCompleted(id: String, completed: Boolean) {
        val task = get(id) ?: return
        val now = time.nowMillis()
        val updated = if (completed) {
            task.copy(
                status = TaskStatus.COMPLETED,
                completedDate = time.todayStr(),
                completedAt = now,
                updatedAt = now,
            )
        } else {
            // Reopening clears both completion stamps so the task drops out of the completed
            // views.
            task.copy(status = TaskStatus.ACTIVE, completedDate = null, completedAt = null, updatedAt = now)
        }
        persist(updated)

        val templateId = task.recurrenceTemplateId
        if (completed) {
            // Fired before the next instance is materialized.
            onTaskDeactivated(id)
            if (templateId != null) {
                // The next occurrence counts from the later of the completion and scheduled dates.
                val completedDate = updated.completedDate ?: time.todayStr()
                val scheduledDate = task.scheduledDate ?: time.todayStr()
                // Dates are ISO yyyy-MM-dd strings, so maxOf picks the later day: a late
                // completion counts from its completion day, an early one from its scheduled day,
                // and the next instance is never placed on or before the day just finished.
                materializeNext(templateId, LocalDate.parse(maxOf(completedDate, scheduledDate)), id)
            }
        } else if (templateId != null) {
            // Reopening an instance leaves it as the chain's only active one; any other is soft-deleted.
            activeInstancesOfTemplate(templateId).filter { it.id != id }.forEach { duplicate ->
                persist(duplicate.copy(deletedAt = now).touched())
            }
        }
    }

    // ── estimate ─────────────────────────────────────────────────────────────
    fun setEstimate(id: String, pomodoros: Int?) {
        // Checked before the read so an invalid estimate never touches the database.
        if (!Pomodoro.isValidEstimate(pomodoros)) return
        val task = get(id) ?: return
        persist(task.copy(estimatedPomodoros = pomodoros).touched())
    }

    // ── day section ──────────────────────────────────────────────────────────
    fun setSection(id: String, section: DaySection) {
        val task = get(id) ?: return
        // Skipping an unchanged section avoids a sync change and a second append to Today's order.
        if (task.section == section) return
        persist(task.copy(section = section).touched())
        // An urgent task that isn't on today is moved onto Today.
        if (section == DaySection.URGENT && task.scheduledDate != time.todayStr()) {
            // schedule re-reads the task from the database, so the section must already be
            // persisted or its copy would drop it. It also appends the task to Today's order.
            schedule(id, PlanTarget.Today)
        }
    }

    fun incrementCompletedPomodoros(id: String) {
        val task = get(id) ?: return
        // No upper bound is applied here.
        persist(task.copy(completedPomodoros = task.completedPomodoros + 1).touched())
    }

    // ── delete (soft) ────────────────────────────────────────────────────────
    fun delete(id: String) {
        val task = get(id) ?: return
        persist(task.copy(deletedAt = time.nowMillis()).touched())
        onTaskDeactivated(id)
        // Deactivation fires before deletion.
        onTaskDeleted(id)
    }

    // ── recurrence ───────────────────────────────────────────────────────────
    /** The chain's day selection: a task outside a chain reads its own rule, an instance reads its
     * template's. Empty = not repetitive. */
    fun recurrenceDays(task: Task): Set<DayOfWeek> {
        val templateId = task.recurrenceTemplateId ?: return Recurrence.parse(task.recurrence)
        return Recurrence.parse(get(templateId)?.recurrence)
    }

    /**
     * Turns [taskId] into a recurrence template for [days] and creates its first instance, on the task's
     * own scheduled date if it is still upcoming, else on the nearest selected day on or after today.
     * Returns the instance id, or null when nothing was created.
     */
    fun createRecurrence(taskId: String, days: Set<DayOfWeek>): String? {
        if (days.isEmpty()) return null
        val task = get(taskId) ?: return null
        // An instance cannot become a template, which keeps chains one level deep.
        if (task.recurrenceTemplateId != null) return null
        val template = task
            .copy(recurrence = Recurrence.format(days))
            .touched()
        persist(template)
        // Keep the opened occurrence when it is still a valid next stop.
        val today = time.todayStr()
        val date = task
            .takeIf { it.placement == Placement.SCHEDULED && it.scheduledDate != null && it.scheduledDate >= today }
            ?.scheduledDate
            ?: Recurrence.nextOnOrAfter(time.today(), days)!!.toString()
        // The template is the checklist source for the first instance; later ones copy from the
        // instance just completed.
        return createInstance(template, date, template.id)
    }

    /** Changes the rule on the chain's template. The active instance keeps its date when still
     * selected, otherwise it moves to the nearest selected day. */
    fun changeRecurrenceDays(templateId: String, days: Set<DayOfWeek>) {
        val template = get(templateId) ?: return
        if (template.recurrence == null) return
        // An empty selection ends the chain instead of leaving a template that can never fire.
        if (days.isEmpty()) return removeRecurrence(templateId)
        persist(template.copy(recurrence = Recurrence.format(days)).touched())
        // Only one active instance is expected per chain; any extras are left for
        // dedupeRecurrenceInstances.
        val active = activeInstancesOfTemplate(templateId).firstOrNull() ?: return
        val dayOfWeek = active.scheduledDate?.let { LocalDate.parse(it) }?.dayOfWeek
        if (dayOfWeek == null || dayOfWeek !in days) {
            // Counted from today, so an instance on a day no longer selected moves forward, never
            // into the past.
            val next = Recurrence.nextOnOrAfter(time.today(), days)!!.toString()
            persist(active.copy(placement = Placement.SCHEDULED, scheduledDate = next).touched())
        }
    }

    /** Stops a repetitive chain: every active instance leaves the chain (dates survive) and the
     * template is soft-deleted. */
    fun removeRecurrence(templateId: String) {
        val template = get(templateId) ?: return
        val now = time.nowMillis()
        // Instances are detached before the template is soft-deleted, so none keeps pointing at a
        // deleted template.
        activeInstancesOfTemplate(templateId).forEach {
            persist(it.copy(recurrenceTemplateId = null).touched())
        }
        persist(template.copy(updatedAt = now, deletedAt = now))
    }

    /**
     * Repairs chains with more than one active instance: the first one per template is kept, the
     * others are soft-deleted.
     */
    fun dedupeRecurrenceInstances() {
        val activeInstances = db.todoQueries.activeInstancesAll().executeAsList()
        val seenTemplateIds = HashSet<String?>()
        val now = time.nowMillis()
        // add returns false once a template id has been seen, so the first row per template is
        // kept and the rest are soft-deleted; which instance survives follows the query's row
        // order.
        for (row in activeInstances) if (!seenTemplateIds.add(row.recurrenceTemplateId)) {
            val task = get(row.id) ?: continue
            persist(task.copy(deletedAt = now).touched())
        }
    }

    private fun activeInstancesOfTemplate(templateId: String): List<Task> =
        queries.activeInstancesOfTemplate(templateId).executeAsList().map { it.toDomain() }

    /** Materializes the next instance after [after], if none is already active. */
    private fun materializeNext(templateId: String, after: LocalDate, checklistSource: String) {
        val template = get(templateId) ?: return
        val days = Recurrence.parse(template.recurrence)
        if (days.isEmpty()) return
        // Keeps at most one active instance per chain, so completing a reopened instance while a
        // successor already exists creates nothing new.
        if (activeInstancesOfTemplate(templateId).isNotEmpty()) return
        val next = Recurrence.nextAfter(after, days) ?: return
        createInstance(template, next.toString(), checklistSource)
    }

    private fun createInstance(template: Task, date: String, checklistSource: String): String {
        val now = time.nowMillis()
        val instance = Task(
            id = Uuid.random().toString(),
            title = template.title,
            description = template.description,
            projectId = template.projectId,
            color = template.color,
            placement = Placement.SCHEDULED,
            scheduledDate = date,
            recurrenceTemplateId = template.id,
            estimatedPomodoros = template.estimatedPomodoros,
            createdAt = now,
            updatedAt = now,
        )
        persist(instance)
        onInstanceCreated(checklistSource, instance.id)
        return instance.id
    }

    /**
     * Every local write goes through here so sync sees it. The remote applier calls writeTask
     * directly, so incoming records are never re-registered as local changes.
     */
    private fun persist(task: Task) {
        db.writeTask(task)
        sync.onLocalChange(ENTITY, task.id, task.toJson())
    }

    /**
     * updatedAt is taken from the clock at the moment of the write.
     */
    private fun Task.touched(): Task = copy(updatedAt = time.nowMillis())

    private fun taskFlow(query: (TodoQueries) -> Query<dev.fenvotix.todo.db.Task>): Flow<List<Task>> =
        query(queries).asFlow().mapToList(queryContext).map { list -> list.map { it.toDomain() } }

    /** Fired when a task is [delete]d. */
    var onTaskDeleted: (String) -> Unit = {}
    /** Fired when a task is completed or deleted. */
    var onTaskDeactivated: (String) -> Unit = {}
    /** Fired when [instanceId] is materialized, with [sourceTaskId] as its checklist source. */
    var onInstanceCreated: (sourceTaskId: String, instanceId: String) -> Unit = { _, _ -> }

    companion object {
        const val MAX_TITLE = 2000
        const val ENTITY = TASK_ENTITY

        /** Receiving-side applier: each remote record lands as the local row through the same
         * [writeTask] the local write path uses. */
        fun applier(db: TodoDb) = RemoteApplier { records ->
            for (data in records) db.writeTask(data.toTask())
        }
    }
}
