package dev.fenvotix.todo.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.Cycle
import dev.fenvotix.todo.model.CycleCalendar
import dev.fenvotix.todo.model.CycleStatus
import dev.fenvotix.todo.sync.RemoteApplier
import dev.fenvotix.todo.sync.SyncEngine
import dev.fenvotix.todo.time.TimeProvider
import kotlin.coroutines.CoroutineContext
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import dev.fenvotix.todo.db.Cycle as DbCycle

/** Data access for cycles; at most one cycle is active at a time. */
class CycleRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val time: TimeProvider,
    private val queryContext: CoroutineContext,
) {
    fun active(): Flow<Cycle?> = db.todoQueries.activeCycle()
        .asFlow().mapToOneOrNull(queryContext).map { it?.toDomain() }

    /** Synchronous read of the current active cycle (non-reactive). */
    fun activeNow(): Cycle? = db.todoQueries.activeCycle().executeAsOneOrNull()?.toDomain()

    fun history(): Flow<List<Cycle>> = db.todoQueries.cyclesHistory()
        .asFlow().mapToList(queryContext).map { rows -> rows.map { it.toDomain() } }

    fun get(id: String): Cycle? = db.todoQueries.selectCycle(id).executeAsOneOrNull()?.toDomain()

    fun hasActive(): Boolean = db.todoQueries.countActiveCycles().executeAsOne() > 0L

    /**
     * Creates a new ACTIVE cycle from [title] and [startDate] (ISO string).
     * Returns the new cycle id, or null if rejected (a cycle is already active,
     * or [startDate] is not a valid Monday).
     */
    fun create(title: String, startDate: String): String? {
        // The cheap date checks run before the database count. The endDate is derived from the
        // parsed date, while startDate is stored exactly as given.
        val start = runCatching { LocalDate.parse(startDate) }.getOrNull() ?: return null
        if (!CycleCalendar.isMonday(start)) return null
        if (hasActive()) return null
        val now = time.nowMillis()
        val cycle = Cycle(
            id = Uuid.random().toString(),
            title = title.trim(),
            startDate = startDate,
            endDate = CycleCalendar.endDate(start).toString(),
            status = CycleStatus.ACTIVE,
            createdAt = now,
            updatedAt = now,
        )
        persist(cycle)
        return cycle.id
    }

    fun rename(id: String, title: String) {
        // An unknown id is ignored silently, with no write and no sync.
        val c = get(id) ?: return
        persist(c.copy(title = title.trim(), updatedAt = time.nowMillis()))
    }

    /** Sets the terminal status of [id]. No-op for [CycleStatus.ACTIVE] (use [create]). */
    fun close(id: String, status: CycleStatus) {
        // Rejecting ACTIVE keeps create, with its hasActive check, as the only local way to make a
        // cycle active.
        if (status == CycleStatus.ACTIVE) return
        val c = get(id) ?: return
        persist(c.copy(status = status, updatedAt = time.nowMillis()))
    }

    /**
     * If the active cycle has expired as of [today], marks it COMPLETED.
     * Returns true if a cycle was closed.
     */
    fun autoCloseExpired(today: LocalDate = time.today()): Boolean {
        val c = activeNow() ?: return false
        // An unparsable startDate leaves the cycle active and reports nothing closed.
        val start = runCatching { LocalDate.parse(c.startDate) }.getOrNull() ?: return false
        if (!CycleCalendar.isExpired(start, today)) return false
        persist(c.copy(status = CycleStatus.COMPLETED, updatedAt = time.nowMillis()))
        return true
    }

    private fun persist(c: Cycle) {
        db.todoQueries.upsertCycle(
            c.id, c.title, c.startDate, c.endDate, c.status.name,
            c.createdAt, c.updatedAt, c.deletedAt,
        )
        // Every local mutation goes through here: the row is written first, then the full cycle
        // snapshot is handed to sync.
        sync.onLocalChange(ENTITY, c.id, c.toJson())
    }

    /**
     * CycleStatus.valueOf throws IllegalArgumentException on an unknown status string; the applier
     * stores none, so the reads and flows above don't meet one.
     */
    private fun DbCycle.toDomain() = Cycle(
        id = id,
        title = title,
        startDate = startDate,
        endDate = endDate,
        status = CycleStatus.valueOf(status),
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
    )

    private fun Cycle.toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("title", title)
        put("startDate", startDate)
        put("endDate", endDate)
        put("status", status.name)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        putOrNull("deletedAt", deletedAt)
    }

    companion object {
        const val ENTITY = "cycles"

        /**
         * Remote records go straight to upsertCycle, bypassing persist, so applying them never
         * calls onLocalChange. There is no hasActive check, and a record without status is stored
         * as ACTIVE, so this path can leave more than one ACTIVE row.
         */
        fun applier(db: TodoDb): RemoteApplier = RemoteApplier { records ->
            for (r in records) {
                val status = r.optString("status") ?: CycleStatus.ACTIVE.name
                // A status this version doesn't know is not stored, since reading it would throw.
                if (CycleStatus.entries.none { it.name == status }) continue
                db.todoQueries.upsertCycle(
                    r.reqString("id"),
                    r.optString("title") ?: "",
                    r.optString("startDate") ?: "",
                    r.optString("endDate") ?: "",
                    status,
                    r.optLong("createdAt") ?: 0L,
                    r.optLong("updatedAt") ?: 0L,
                    r.optLong("deletedAt"),
                )
            }
        }
    }
}
