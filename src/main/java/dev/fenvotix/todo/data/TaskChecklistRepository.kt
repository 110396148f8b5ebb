/*
 * Manages a task's checklist items in the local database and exposes them as reactive flows or
 * one-off lists. Every local write goes through persist, which upserts the row and then hands a
 * JSON copy to the sync engine under ENTITY. Deletions are soft: the row stays with deletedAt set,
 * so the deletion can be synced like any other change. Records coming from the server take a
 * separate path through applier, which writes rows without reporting them back to the sync engine.
 */
package dev.fenvotix.todo.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.ChecklistProgress
import dev.fenvotix.todo.model.TaskChecklistItem
import dev.fenvotix.todo.sync.RemoteApplier
import dev.fenvotix.todo.sync.SyncEngine
import dev.fenvotix.todo.time.TimeProvider
import kotlin.coroutines.CoroutineContext
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Checklist items belonging to a task. Writes go through SQLDelight and are
 * reported to the sync engine ([ENTITY] names the wire entity).
 */
class TaskChecklistRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val time: TimeProvider,
    private val queryContext: CoroutineContext,
) {

    /**
     * Re-emits the mapped list each time the underlying query is notified of a change, running the
     * query on queryContext.
     */
    fun forTask(taskId: String): Flow<List<TaskChecklistItem>> =
        db.todoQueries.checklistForTask(taskId).asFlow().mapToList(queryContext)
            .map { rows -> rows.map { it.toDomain() } }

    /** Done/total per task. */
    fun progressByTask(): Flow<Map<String, ChecklistProgress>> =
        db.todoQueries.taskChecklistProgress().asFlow().mapToList(queryContext)
            .map { rows ->
                rows.associate { it.taskId to ChecklistProgress(done = it.done.toInt(), total = it.total.toInt()) }
            }

    fun get(id: String): TaskChecklistItem? = db.todoQueries.selectTaskChecklistItem(id).executeAsOneOrNull()?.toDomain()

    fun add(taskId: String, title: String): String {
        // A new item goes after the current highest sortOrder for the task, so a maximum of 4
        // gives 5.
        val order = db.todoQueries.maxTaskChecklistSortOrder(taskId).executeAsOne() + 1
        val item = TaskChecklistItem(
            id = Uuid.random().toString(),
            taskId = taskId,
            title = title.trim(),
            completed = false,
            sortOrder = order,
            updatedAt = time.nowMillis(),
        )
        persist(item)
        return item.id
    }

    fun rename(id: String, title: String) {
        // An unknown id is silently ignored, as in toggle.
        val current = get(id) ?: return
        persist(current.copy(title = title.trim(), updatedAt = time.nowMillis()))
    }

    fun toggle(id: String) {
        val current = get(id) ?: return
        persist(current.copy(completed = !current.completed, updatedAt = time.nowMillis()))
    }

    /**
     * Both timestamps read the clock separately.
     */
    fun delete(id: String) {
        get(id)?.let { persist(it.copy(deletedAt = time.nowMillis(), updatedAt = time.nowMillis())) }
    }

    fun moveUp(id: String) {
        shift(id, -1)
    }

    fun moveDown(id: String) {
        shift(id, 1)
    }

    /** Soft-deletes every item of [taskId]. */
    fun deleteForTask(taskId: String) {
        val now = time.nowMillis()
        // Captures one timestamp before the loop so every item removed here shares the same
        // updatedAt and deletedAt.
        forTaskNow(taskId).forEach { persist(it.copy(updatedAt = now, deletedAt = now)) }
    }

    /** Copies [fromTaskId]'s items to [toTaskId], unchecked. */
    fun copyTo(fromTaskId: String, toTaskId: String) {
        val now = time.nowMillis()
        // Each copy gets a fresh id but keeps its source sortOrder, so the order is preserved
        // under the new task.
        forTaskNow(fromTaskId).forEach {
            persist(
                TaskChecklistItem(
                    id = Uuid.random().toString(),
                    taskId = toTaskId,
                    title = it.title,
                    completed = false,
                    sortOrder = it.sortOrder,
                    updatedAt = now,
                ),
            )
        }
    }

    /**
     * A synchronous snapshot, unlike the Flow returned by forTask.
     */
    fun forTaskNow(taskId: String): List<TaskChecklistItem> =
        db.todoQueries.checklistForTask(taskId).executeAsList().map { it.toDomain() }

    /**
     * Moves an item one slot within its task and renumbers the siblings 0..n-1 by position. With
     * ids [a, b, c], shift(c, -1) gives index 2 and target 1, the list becomes [a, c, b], and only
     * c and b are persisted if a already had sortOrder 0.
     */
    private fun shift(id: String, delta: Int) {
        val moved = get(id) ?: return
        val ids = db.todoQueries.checklistForTask(moved.taskId).executeAsList().map { it.id }.toMutableList()
        val index = ids.indexOf(id)
        val target = index + delta
        // Moving the first item up or the last item down is a no-op.
        if (index < 0 || target !in ids.indices) return
        ids.removeAt(index)
        ids.add(target, id)
        val now = time.nowMillis()
        // Renumbers the siblings densely by position; only rows whose sortOrder changes are persisted.
        ids.forEachIndexed { i, itemId ->
            get(itemId)?.let { if (it.sortOrder != i.toLong()) persist(it.copy(sortOrder = i.toLong(), updatedAt = now)) }
        }
    }

    private fun persist(item: TaskChecklistItem) {
        db.todoQueries.upsertTaskChecklistItem(
            id = item.id,
            taskId = item.taskId,
            title = item.title,
            completed = if (item.completed) 1L else 0L,
            sortOrder = item.sortOrder,
            updatedAt = item.updatedAt,
            deletedAt = item.deletedAt,
        )
        // The sync report comes after the database write, so the engine is notified only of
        // changes already stored.
        sync.onLocalChange(ENTITY, item.id, item.toJson())
    }

    /**
     * Converts the stored 1L/0L completion flag back to a Boolean.
     */
    private fun dev.fenvotix.todo.db.TaskChecklistItem.toDomain() = TaskChecklistItem(
        id = id,
        taskId = taskId,
        title = title,
        completed = completed == 1L,
        sortOrder = sortOrder,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
    )

    private fun TaskChecklistItem.toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("taskId", taskId)
        put("title", title)
        // On the wire completed is a JSON boolean, not the 1/0 value stored locally.
        put("completed", completed)
        put("sortOrder", sortOrder)
        put("updatedAt", updatedAt)
        putOrNull("deletedAt", deletedAt)
    }

    /**
     * The applier fills missing fields with defaults (empty strings, 0, not completed); only id is
     * read with reqString, so a record without it does not fall back to a default.
     */
    companion object {
        const val ENTITY = "taskChecklistItems"

        /** Writes remote checklist records into the local database, for [SyncEngine]. */
        fun applier(db: TodoDb): RemoteApplier = RemoteApplier { records ->
            records.forEach { r ->
                db.todoQueries.upsertTaskChecklistItem(
                    id = r.reqString("id"),
                    taskId = r.optString("taskId") ?: "",
                    title = r.optString("title") ?: "",
                    completed = if (r.optBool("completed") == true) 1L else 0L,
                    sortOrder = r.optLong("sortOrder") ?: 0L,
                    updatedAt = r.optLong("updatedAt") ?: 0L,
                    deletedAt = r.optLong("deletedAt"),
                )
            }
        }
    }
}
