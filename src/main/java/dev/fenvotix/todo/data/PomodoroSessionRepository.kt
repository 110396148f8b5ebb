package dev.fenvotix.todo.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.PomodoroSession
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
 * Completed-pomodoro records. [create] stores `completedAt` together with its date string, as produced by
 * the injected [TimeProvider], and reports the new record to the [SyncEngine].
 */
class PomodoroSessionRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val time: TimeProvider,
    private val queryContext: CoroutineContext,
) {

    fun create(taskId: String, completedAt: Long): String {
        // Each call gets a new random id, so calling create twice for the same pomodoro stores two
        // separate sessions.
        val id = Uuid.random().toString()
        // The date string is stored beside completedAt and sent in the payload, so local and
        // remote copies hold the same date.
        val completedDate = time.dateStrOf(completedAt)
        db.todoQueries.upsertPomodoroSession(id, taskId, completedAt, completedDate, null)
        // This runs only after the upsert returns, so a failed local write throws before the
        // change reaches the SyncEngine. The payload has no deletedAt because this record is
        // always written with deletedAt null.
        sync.onLocalChange(ENTITY, id, payload(id, taskId, completedAt, completedDate))
        return id
    }

    /**
     * One-shot read of the same rows that forTask emits live.
     */
    fun sessionsForTask(taskId: String): List<PomodoroSession> =
        db.todoQueries.sessionsForTask(taskId).executeAsList().map { it.toDomain() }

    /** Live list of one task's pomodoros. */
    fun forTask(taskId: String): Flow<List<PomodoroSession>> =
        db.todoQueries.sessionsForTask(taskId).asFlow()
            .mapToList(queryContext)
            .map { rows -> rows.map { it.toDomain() } }

    /**
     * Snapshot of the count; countOnDateFlow is the live form.
     */
    fun countOnDate(date: String): Long = db.todoQueries.countSessionsOnDate(date).executeAsOne()

    /** Live pomodoro count for one date. */
    fun countOnDateFlow(date: String): Flow<Long> =
        db.todoQueries.countSessionsOnDate(date).asFlow()
            .mapToOne(queryContext)

    private fun dev.fenvotix.todo.db.PomodoroSession.toDomain(): PomodoroSession = PomodoroSession(
        id = id, taskId = taskId, completedAt = completedAt, completedDate = completedDate, deletedAt = deletedAt,
    )

    private fun payload(id: String, taskId: String, completedAt: Long, completedDate: String): JsonObject = buildJsonObject {
        put("id", id); put("taskId", taskId); put("completedAt", completedAt); put("completedDate", completedDate)
    }

    companion object {
        /**
         * Entity name sent to the SyncEngine with every local change to a session.
         */
        const val ENTITY = "pomodoroSessions"

        /**
         * The [RemoteApplier] writing pomodoro sessions pulled from remote into the local DB. Missing fields
         * fall back to empty strings or 0; `deletedAt` is stored as received.
         */
        fun applier(db: TodoDb): RemoteApplier = RemoteApplier { records ->
            for (rec in records) db.todoQueries.upsertPomodoroSession(
                rec.reqString("id"),
                rec.optString("taskId") ?: "",
                rec.optLong("completedAt") ?: 0L,
                rec.optString("completedDate") ?: "",
                rec.optLong("deletedAt"),
            )
        }
    }
}
