package dev.fenvotix.todo.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.Habit
import dev.fenvotix.todo.model.HabitRecord
import dev.fenvotix.todo.model.TodoColor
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
 * Single gateway for Habit data.
 *
 *  - Reads are [Flow]s backed by SQLDelight query flows.
 *  - Writes go through local SQLDelight updates, then notify [SyncEngine].
 *  - Soft delete: a deleted habit keeps its row with a deletedAt tombstone.
 */
class HabitRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val time: TimeProvider,
    /** Context for flow-query result mapping. */
    private val queryContext: CoroutineContext,
) {
    /** Active habits — the table columns. */
    fun active(): Flow<List<Habit>> = habitFlow(db.todoQueries.activeHabits(::rowToHabit))

    /** Archived habits. */
    fun archived(): Flow<List<Habit>> = habitFlow(db.todoQueries.archivedHabits(::rowToHabit))

    /** Every habit regardless of archive state. */
    fun all(): Flow<List<Habit>> = habitFlow(db.todoQueries.allHabits(::rowToHabit))

    /** How many active columns exist — drives the [MAX_ACTIVE] cap. */
    fun activeCount(): Long = db.todoQueries.countActiveHabits().executeAsOne()

    /** True while another habit column can legally be added. */
    fun canAddActive(): Boolean = activeCount() < MAX_ACTIVE

    /** The habit with this id, or null. */
    fun get(id: String): Habit? =
        db.todoQueries.selectHabit(id, ::rowToHabit).executeAsOneOrNull()

    /**
     * Composite keys ("habitId|date") of every completed cell, reactive. Lets overlaps be
     * computed across columns without one query per column.
     */
    fun completedCells(): Flow<Set<String>> =
        db.todoQueries.completedRecords().asFlow().mapToList(queryContext).map { rows ->
            rows.mapTo(HashSet()) { cellKey(it.habitId, it.date) }
        }

    /** The dates one habit was completed, reactive. */
    fun completedDates(habitId: String): Flow<Set<String>> =
        db.todoQueries.completedRecordsForHabit(habitId).asFlow().mapToList(queryContext).map { rows ->
            rows.mapTo(HashSet()) { it.date }
        }

    /** The dates one habit was completed, one-shot. */
    fun completedDatesNow(habitId: String): Set<String> =
        db.todoQueries.completedRecordsForHabit(habitId).executeAsList()
            .mapTo(HashSet()) { it.date }

    /** One cell, one-shot. */
    fun recordAt(habitId: String, date: String): HabitRecord? =
        db.todoQueries.selectHabitRecord(habitId, date).executeAsOneOrNull()?.toDomain()

    /**
     * Add a habit column, or null when [MAX_ACTIVE] active columns already exist.
     * The new column is placed after the current highest sort order.
     */
    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    fun create(title: String, description: String? = null, color: TodoColor? = null): String? {
        // The cap is checked before anything is written, so a null result means no row was stored
        // and sync was not notified.
        if (!canAddActive()) return null
        val now = time.nowMillis()
        // The new column goes one past the current highest sort order, e.g. a highest of 3 gives
        // 4. Gaps left by archiving or deleting are not reused here; moveUp, moveDown and reorder
        // compact them.
        val sortOrder = db.todoQueries.maxHabitSortOrder().executeAsOne() + 1
        val habit = Habit(
            id = Uuid.random().toString(),
            title = title.trim(),
            description = description?.takeIf { it.isNotBlank() },
            color = color,
            sortOrder = sortOrder,
            createdAt = now,
            updatedAt = now,
        )
        persist(habit)
        return habit.id
    }

    fun edit(id: String, title: String, description: String?, color: TodoColor?) {
        // An unknown id is ignored without any signal.
        val existing = get(id) ?: return
        persist(
            existing.copy(
                title = title.trim(),
                description = description?.takeIf { it.isNotBlank() },
                color = color,
                updatedAt = time.nowMillis(),
            ),
        )
    }

    /** Hide from the table without deleting. Idempotent. */
    fun archive(id: String) {
        val existing = get(id) ?: return
        // Returning early keeps the original archivedAt and updatedAt and sends nothing to sync.
        if (existing.archivedAt != null) return
        val now = time.nowMillis()
        persist(existing.copy(archivedAt = now, updatedAt = time.nowMillis()))
    }

    /**
     * Bring an archived habit back as a column. Blocked (false) at [MAX_ACTIVE]:
     * the column cap applies here as well as on creation.
     */
    fun unarchive(id: String): Boolean {
        // An unknown id returns false, the same result as being blocked by the cap.
        val existing = get(id) ?: return false
        // This runs before the cap check, so a habit that is already active reports success even
        // when the table is full.
        if (existing.archivedAt == null) return true
        if (!canAddActive()) return false
        persist(existing.copy(archivedAt = null, updatedAt = time.nowMillis()))
        return true
    }

    /** Soft delete: the [Habit] row is tombstoned (deletedAt set), not removed. */
    fun delete(id: String) {
        // There is no check for an existing tombstone. Deleting again overwrites deletedAt with
        // the new time and syncs again.
        val existing = get(id) ?: return
        val now = time.nowMillis()
        persist(existing.copy(deletedAt = now, updatedAt = time.nowMillis()))
    }

    /**
     * Swap the column one slot earlier in manual order. Sort orders are rewritten
     * densely (0..n-1).
     */
    fun moveUp(id: String) = shift(id, -1)

    fun moveDown(id: String) = shift(id, 1)

    private fun shift(id: String, delta: Int) {
        // Only active habits are reordered, so archived ones keep their old sortOrder.
        val order = db.todoQueries.activeHabits().executeAsList().map { it.id }.toMutableList()
        val from = order.indexOf(id)
        val to = from + delta
        // An id that is not among the active habits gives from = -1. Moving the first column up or
        // the last column down puts `to` out of range. Both cases do nothing.
        if (from < 0 || to !in order.indices) return
        // Swaps the two entries in place. With [a, b, c], moveUp("b") gives from = 1 and to = 0,
        // so the list becomes [b, a, c] and reorder assigns 0, 1, 2.
        order[from] = order[to].also { order[to] = order[from] }
        reorder(order)
    }

    /** Rewrite sort orders to match [orderedIds]. */
    fun reorder(orderedIds: List<String>) {
        // One timestamp is shared by every row this call rewrites.
        val now = time.nowMillis()
        orderedIds.forEachIndexed { index, id ->
            val habit = get(id) ?: return@forEachIndexed
            // Rows that already hold the right index are not persisted, so they create no sync
            // traffic.
            if (habit.sortOrder != index.toLong()) {
                persist(habit.copy(sortOrder = index.toLong(), updatedAt = now))
            }
        }
    }

    /** Toggle one (habit, date) cell — reads the current state, then flips it. */
    fun toggle(habitId: String, date: String) {
        // A cell with no record counts as not completed, so the first toggle marks it done.
        val isCompleted = recordAt(habitId, date)?.completed ?: false
        setCompleted(habitId, date, !isCompleted)
    }

    /** Set one cell directly. Idempotent, unlike [toggle]. */
    fun setCompleted(habitId: String, date: String, completed: Boolean) {
        val now = time.nowMillis()
        db.todoQueries.upsertHabitRecord(habitId, date, if (completed) 1L else 0L, now, null)
        // The payload carries the same `now` that was written to the row, so the local and remote
        // updatedAt agree.
        sync.onLocalChange(
            RECORD_ENTITY,
            HabitRecord.recordId(habitId, date),
            recordPayload(habitId, date, completed, now),
        )
    }

    /** Persist a habit + notify sync. */
    private fun persist(h: Habit) {
        db.todoQueries.upsertHabit(
            id = h.id,
            title = h.title,
            description = h.description,
            color = h.color?.name,
            sortOrder = h.sortOrder,
            createdAt = h.createdAt,
            updatedAt = h.updatedAt,
            archivedAt = h.archivedAt,
            deletedAt = h.deletedAt,
        )
        // Sync is notified only after the local upsert, with a payload built from the same Habit.
        sync.onLocalChange(HABIT_ENTITY, h.id, toJson(h))
    }

    /**
     * Both parts are joined with "|", for example habit "abc" gives "abc|" followed by the date.
     */
    private fun cellKey(habitId: String, date: String) = "$habitId|$date"

    private fun habitFlow(query: Query<Habit>): Flow<List<Habit>> =
        query.asFlow().mapToList(queryContext)

    private fun rowToHabit(
        id: String,
        title: String,
        description: String?,
        color: String?,
        sortOrder: Long,
        createdAt: Long,
        updatedAt: Long,
        archivedAt: Long?,
        deletedAt: Long?,
    ) = Habit(
        id = id,
        title = title,
        description = description,
        color = TodoColor.fromName(color),
        sortOrder = sortOrder,
        createdAt = createdAt,
        updatedAt = updatedAt,
        archivedAt = archivedAt,
        deletedAt = deletedAt,
    )

    private fun dev.fenvotix.todo.db.HabitRecord.toDomain(): HabitRecord = HabitRecord(
        habitId = habitId,
        date = date,
        completed = completed == 1L,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
    )

    /** Sync payload for a habit; `color` travels as the palette name. */
    private fun toJson(h: Habit): JsonObject = buildJsonObject {
        put("id", h.id)
        put("title", h.title)
        putOrNull("description", h.description)
        putOrNull("color", h.color?.name)
        put("sortOrder", h.sortOrder)
        put("createdAt", h.createdAt)
        put("updatedAt", h.updatedAt)
        putOrNull("archivedAt", h.archivedAt)
        putOrNull("deletedAt", h.deletedAt)
    }

    private fun recordPayload(habitId: String, date: String, completed: Boolean, updatedAt: Long): JsonObject =
        buildJsonObject {
            put("id", HabitRecord.recordId(habitId, date))
            put("habitId", habitId)
            put("date", date)
            put("completed", completed)
            put("updatedAt", updatedAt)
        }

    companion object {
        /** Hard upper bound on active columns. */
        const val MAX_ACTIVE = 7

        /** Sync entity names this repository owns. */
        const val HABIT_ENTITY = "habits"
        const val RECORD_ENTITY = "habitRecords"

        /** Inbound `habits` rows → DB. A row without an id throws. */
        fun habitApplier(db: TodoDb): RemoteApplier = RemoteApplier { rows ->
            rows.forEach { r ->
                db.todoQueries.upsertHabit(
                    id = r.reqString("id"),
                    title = r.optString("title") ?: "",
                    description = r.optString("description"),
                    color = r.optString("color"),
                    sortOrder = r.optLong("sortOrder") ?: 0L,
                    createdAt = r.optLong("createdAt") ?: 0L,
                    updatedAt = r.optLong("updatedAt") ?: 0L,
                    archivedAt = r.optLong("archivedAt"),
                    deletedAt = r.optLong("deletedAt"),
                )
            }
        }

        /** Inbound `habitRecords` rows → DB. Rows missing habitId or date are skipped. */
        fun recordApplier(db: TodoDb): RemoteApplier = RemoteApplier { rows ->
            rows.forEach { r ->
                val habitId = r.optString("habitId") ?: return@forEach
                // Rows without habitId or date are dropped silently, and the rest of the batch
                // still applies.
                val date = r.optString("date") ?: return@forEach
                // A cell counts as completed only when "completed" is explicitly true. A missing
                // updatedAt becomes 0.
                db.todoQueries.upsertHabitRecord(
                    habitId = habitId,
                    date = date,
                    completed = if (r.optBool("completed") == true) 1L else 0L,
                    updatedAt = r.optLong("updatedAt") ?: 0L,
                    deletedAt = r.optLong("deletedAt"),
                )
            }
        }
    }
}
