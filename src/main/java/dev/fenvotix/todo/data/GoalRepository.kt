/*
 * Stores goals, their checklist items and their numeric metrics in the local SQLite database
 * through SQLDelight queries, and mirrors every local write to the sync engine. Reads come in two
 * forms: Flow queries that emit the mapped domain list again when the tables change, and Now or
 * get calls that run the query once. Every write path ends in one of three persist helpers, which
 * upsert the row and then pass the same record as a JSON object to SyncEngine.onLocalChange under
 * a fixed entity name. Deletes keep the row and stamp deletedAt. The companion appliers write
 * incoming remote records straight into the same tables without going back to the sync engine.
 */
package dev.fenvotix.todo.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.Goal
import dev.fenvotix.todo.model.GoalChecklistItem
import dev.fenvotix.todo.model.GoalMetric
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
 * Goal repository — goals per cycle (at most [MAX_GOALS]), each with a checklist and measurable
 * metrics. Every mutation is written locally and reported to the [SyncEngine] via
 * [SyncEngine.onLocalChange]; user deletes are soft (`deletedAt`).
 */
class GoalRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val time: TimeProvider,
    private val queryContext: CoroutineContext,
) {
    // --- queries ---
    fun goalsForCycle(cycleId: String): Flow<List<Goal>> =
        db.todoQueries.goalsForCycle(cycleId).asFlow().mapToList(queryContext).map { rows -> rows.map { it.toDomain() } }

    /**
     * Runs the same query as goalsForCycle once, on the calling thread, instead of observing it.
     */
    fun goalsForCycleNow(cycleId: String): List<Goal> =
        db.todoQueries.goalsForCycle(cycleId).executeAsList().map { it.toDomain() }

    /**
     * Null when no row has this id; editGoal and deleteGoal rely on that null to return without
     * writing anything.
     */
    fun getGoal(id: String): Goal? = db.todoQueries.selectGoal(id).executeAsOneOrNull()?.toDomain()

    fun goalCount(cycleId: String): Long = db.todoQueries.countGoalsForCycle(cycleId).executeAsOne()

    /**
     * With MAX_GOALS at 5, a count of 4 still allows one more goal and a count of 5 blocks it;
     * which rows are counted is decided by the countGoalsForCycle query.
     */
    fun canAddGoal(cycleId: String): Boolean = goalCount(cycleId) < MAX_GOALS

    // --- goal write ---
    /** Creates a goal in [cycleId] with a fresh id, or null when the cycle already has [MAX_GOALS] goals. */
    fun createGoal(
        cycleId: String, title: String, description: String? = null, color: TodoColor? = null,
    ): String? {
        // A full cycle returns null instead of throwing, so callers must treat a null id as a
        // rejected create.
        if (!canAddGoal(cycleId)) return null
        // One timestamp serves both createdAt and updatedAt, so a new goal starts with the two
        // equal.
        val now = time.nowMillis()
        // The title is trimmed but not checked for emptiness; a description that is blank, for
        // example three spaces, is stored as null rather than as whitespace.
        val goal = Goal(
            id = Uuid.random().toString(),
            cycleId = cycleId,
            title = title.trim(),
            description = description?.takeIf { it.isNotBlank() },
            color = color,
            createdAt = now,
            updatedAt = now,
            deletedAt = null,
        )
        persistGoal(goal); return goal.id
    }

    fun editGoal(
        id: String, title: String, description: String?, color: TodoColor?,
    ) {
        // An unknown id makes the edit a silent no-op; copy keeps id, cycleId, createdAt and
        // deletedAt from the stored row.
        val current = getGoal(id) ?: return
        persistGoal(
            current.copy(
                title = title.trim(),
                description = description?.takeIf { it.isNotBlank() },
                color = color,
                updatedAt = time.nowMillis(),
            ),
        )
    }

    /** Soft-deletes the goal and its checklist items + metrics. */
    fun deleteGoal(id: String) {
        val goal = getGoal(id) ?: return
        val now = time.nowMillis()
        // Children are read into lists before any write and are soft-deleted ahead of the goal
        // with the same now, so the children and the goal share one deletedAt, and each row still
        // sends its own sync change.
        db.todoQueries.checklistForGoal(id).executeAsList().forEach { softDeleteChecklist(it.toDomain(), now) }
        db.todoQueries.metricsForGoal(id).executeAsList().forEach { softDeleteMetric(it.toDomain(), now) }
        persistGoal(goal.copy(updatedAt = now, deletedAt = now))
    }

    // --- checklist ---
    fun checklistForGoal(goalId: String): Flow<List<GoalChecklistItem>> =
        db.todoQueries.checklistForGoal(goalId).asFlow().mapToList(queryContext).map { rows -> rows.map { it.toDomain() } }

    fun checklistForGoalNow(goalId: String): List<GoalChecklistItem> =
        db.todoQueries.checklistForGoal(goalId).executeAsList().map { it.toDomain() }

    fun getChecklistItem(id: String): GoalChecklistItem? =
        db.todoQueries.selectChecklistItem(id).executeAsOneOrNull()?.toDomain()

    /**
     * The goal id is not checked against existing goals, and the item is appended after the
     * current highest sortOrder: if the largest is 2, the new item gets 3.
     */
    fun addChecklistItem(goalId: String, title: String): String {
        val item = GoalChecklistItem(
            id = Uuid.random().toString(),
            goalId = goalId,
            title = title.trim(),
            completed = false,
            completedAt = null,
            sortOrder = db.todoQueries.maxChecklistSortOrder(goalId).executeAsOne() + 1,
            updatedAt = time.nowMillis(),
            deletedAt = null,
        )
        persistChecklist(item); return item.id
    }

    fun renameChecklistItem(id: String, title: String) {
        val current = getChecklistItem(id) ?: return
        persistChecklist(current.copy(title = title.trim(), updatedAt = time.nowMillis()))
    }

    /** Completing stamps `completedAt = now`; un-completing clears it. */
    fun toggleChecklistItem(id: String) {
        val current = getChecklistItem(id) ?: return
        val now = time.nowMillis()
        // Going from false to true sets completedAt to now and going back clears it to null, so
        // completedAt is non-null only while completed is true.
        val nowDone = !current.completed
        persistChecklist(current.copy(completed = nowDone, completedAt = if (nowDone) now else null, updatedAt = now))
    }

    fun deleteChecklistItem(id: String) {
        val current = getChecklistItem(id) ?: return
        softDeleteChecklist(current, time.nowMillis())
    }

    /** Swaps [id] with its previous sibling and renumbers the list. No-op when already first. */
    fun moveChecklistUp(id: String) = shiftChecklist(id, delta = -1)

    /** Swaps [id] with its next sibling and renumbers the list. No-op when already last. */
    fun moveChecklistDown(id: String) = shiftChecklist(id, delta = +1)

    private fun shiftChecklist(id: String, delta: Int) {
        val current = getChecklistItem(id) ?: return
        // Positions come from the row order that checklistForGoal returns, not from the stored
        // sortOrder values.
        val siblings = db.todoQueries.checklistForGoal(current.goalId).executeAsList().map { it.id }
        val from = siblings.indexOf(id)
        val to = from + delta
        // Stops when the id is not among the siblings (indexOf gives -1) or the move would leave
        // the list, e.g. moving the first item up gives to = -1.
        if (from < 0 || to < 0 || to > siblings.lastIndex) return
        // Swaps the two ids in a copy; for [a, b, c], moving c up gives from 2, to 1 and the list
        // [a, c, b].
        val reordered = siblings.toMutableList().also { val tmp = it[from]; it[from] = it[to]; it[to] = tmp }
        val now = time.nowMillis()
        // Each item gets its list index as sortOrder, so gaps such as 1, 2, 5 become 0, 1, 2. Each
        // row is re-read, and only rows whose order changes are upserted and sent to sync.
        reordered.forEachIndexed { index, itemId ->
            getChecklistItem(itemId)?.let { item ->
                if (item.sortOrder != index.toLong()) {
                    persistChecklist(item.copy(sortOrder = index.toLong(), updatedAt = now))
                }
            }
        }
    }

    // --- metrics ---
    fun metricsForGoal(goalId: String): Flow<List<GoalMetric>> =
        db.todoQueries.metricsForGoal(goalId).asFlow().mapToList(queryContext).map { rows -> rows.map { it.toDomain() } }

    fun metricsForGoalNow(goalId: String): List<GoalMetric> =
        db.todoQueries.metricsForGoal(goalId).executeAsList().map { it.toDomain() }

    fun getMetric(id: String): GoalMetric? = db.todoQueries.selectMetric(id).executeAsOneOrNull()?.toDomain()

    /** Adds a metric. [start] defaults to the entered [current] when omitted. */
    fun addMetric(
        goalId: String, title: String, unit: String?, current: Double, target: Double,
        start: Double? = null,
    ): String {
        // startValue falls back to current, so a metric added with current 70, target 65 and no
        // start records start 70 and shows no progress at creation.
        val metric = GoalMetric(
            id = Uuid.random().toString(),
            goalId = goalId,
            title = title.trim(),
            unit = unit?.takeIf { it.isNotBlank() },
            startValue = start ?: current,
            currentValue = current,
            targetValue = target,
            updatedAt = time.nowMillis(),
            deletedAt = null,
        )
        persistMetric(metric); return metric.id
    }

    /** Edits the metric's definition + targets (progress [GoalMetric.currentValue] is left untouched). */
    fun editMetric(
        id: String, title: String, unit: String?, startValue: Double, targetValue: Double,
    ) {
        val current = getMetric(id) ?: return
        persistMetric(
            current.copy(
                title = title.trim(),
                unit = unit?.takeIf { it.isNotBlank() },
                startValue = startValue,
                targetValue = targetValue,
                updatedAt = time.nowMillis(),
            ),
        )
    }

    /** Updates just the current progress value. */
    fun setCurrentValue(id: String, value: Double) {
        val current = getMetric(id) ?: return
        // Only currentValue and updatedAt change, and no range check against startValue or
        // targetValue is made.
        persistMetric(current.copy(currentValue = value, updatedAt = time.nowMillis()))
    }

    fun deleteMetric(id: String) {
        val current = getMetric(id) ?: return
        softDeleteMetric(current, time.nowMillis())
    }

    // --- persistence helpers (SQLite upsert + sync JSON change) ---
    private fun persistGoal(g: Goal) {
        db.todoQueries.upsertGoal(
            g.id, g.cycleId, g.title, g.description, g.color?.name, g.createdAt, g.updatedAt, g.deletedAt,
        )
        // The local upsert happens before the sync change is queued.
        sync.onLocalChange(GOAL_ENTITY, g.id, g.toJson())
    }

    private fun persistChecklist(i: GoalChecklistItem) {
        db.todoQueries.upsertChecklistItem(
            i.id, i.goalId, i.title, if (i.completed) 1L else 0L, i.completedAt, i.sortOrder, i.updatedAt, i.deletedAt,
        )
        // The JSON sends completed as a boolean, and checklistApplier turns it back into 1L or 0L.
        sync.onLocalChange(CHECKLIST_ENTITY, i.id, i.toJson())
    }

    private fun persistMetric(m: GoalMetric) {
        db.todoQueries.upsertMetric(
            m.id, m.goalId, m.title, m.unit, m.startValue, m.currentValue, m.targetValue, m.updatedAt, m.deletedAt,
        )
        // The upsert runs first and the change is then queued under METRIC_ENTITY, the same order
        // as the other two helpers.
        sync.onLocalChange(METRIC_ENTITY, m.id, m.toJson())
    }

    /**
     * Tombstones go through the normal persist helpers, so each is upserted and synced like any
     * other edit, with updatedAt and deletedAt set to the same time.
     */
    private fun softDeleteChecklist(i: GoalChecklistItem, now: Long) = persistChecklist(i.copy(updatedAt = now, deletedAt = now))
    private fun softDeleteMetric(m: GoalMetric, now: Long) = persistMetric(m.copy(updatedAt = now, deletedAt = now))

    // --- projections ---
    private fun dev.fenvotix.todo.db.Goal.toDomain() = Goal(
        id, cycleId, title, description, TodoColor.fromName(color), createdAt, updatedAt, deletedAt,
    )

    private fun dev.fenvotix.todo.db.GoalChecklistItem.toDomain() = GoalChecklistItem(
        id, goalId, title, completed == 1L, completedAt, sortOrder, updatedAt, deletedAt,
    )

    private fun dev.fenvotix.todo.db.GoalMetric.toDomain() = GoalMetric(
        id, goalId, title, unit, startValue, currentValue, targetValue, updatedAt, deletedAt,
    )

    // --- JSON (sync payloads) ---
    private fun Goal.toJson(): JsonObject = buildJsonObject {
        // Every nullable field goes through putOrNull, and every non-null field goes in with put.
        put("id", id); put("cycleId", cycleId); put("title", title)
        putOrNull("description", description); putOrNull("color", color?.name)
        put("createdAt", createdAt); put("updatedAt", updatedAt); putOrNull("deletedAt", deletedAt)
    }

    private fun GoalChecklistItem.toJson(): JsonObject = buildJsonObject {
        put("id", id); put("goalId", goalId); put("title", title); put("completed", completed)
        putOrNull("completedAt", completedAt); put("sortOrder", sortOrder)
        put("updatedAt", updatedAt); putOrNull("deletedAt", deletedAt)
    }

    private fun GoalMetric.toJson(): JsonObject = buildJsonObject {
        put("id", id); put("goalId", goalId); put("title", title); putOrNull("unit", unit)
        // The three values are written as JSON numbers so that metricApplier can read them back
        // with optDouble.
        put("startValue", startValue); put("currentValue", currentValue); put("targetValue", targetValue)
        put("updatedAt", updatedAt); putOrNull("deletedAt", deletedAt)
    }

    companion object {
        const val CHECKLIST_ENTITY = "goalChecklistItems"
        const val GOAL_ENTITY = "goals"
        /**
         * The cap is checked by canAddGoal before createGoal inserts a row.
         */
        const val MAX_GOALS = 5
        const val METRIC_ENTITY = "goalMetrics"

        /** [RemoteApplier] for Goal rows, incl. tombstones (upsert by id). */
        fun goalApplier(db: TodoDb): RemoteApplier = RemoteApplier { records ->
            records.forEach { f ->
                db.todoQueries.upsertGoal(
                    f.reqString("id"), f.optString("cycleId").orEmpty(), f.optString("title").orEmpty(),
                    f.optString("description"), f.optString("color"),
                    f.optLong("createdAt") ?: 0L, f.optLong("updatedAt") ?: 0L, f.optLong("deletedAt"),
                )
            }
        }

        /** [RemoteApplier] for GoalChecklistItem rows, incl. tombstones. */
        fun checklistApplier(db: TodoDb): RemoteApplier = RemoteApplier { records ->
            records.forEach { f ->
                db.todoQueries.upsertChecklistItem(
                    f.reqString("id"), f.optString("goalId").orEmpty(), f.optString("title").orEmpty(),
                    if (f.optBool("completed") == true) 1L else 0L, f.optLong("completedAt"),
                    f.optLong("sortOrder") ?: 0L, f.optLong("updatedAt") ?: 0L, f.optLong("deletedAt"),
                )
            }
        }

        /** [RemoteApplier] for GoalMetric rows, incl. tombstones. */
        fun metricApplier(db: TodoDb): RemoteApplier = RemoteApplier { records ->
            records.forEach { f ->
                db.todoQueries.upsertMetric(
                    f.reqString("id"), f.optString("goalId").orEmpty(), f.optString("title").orEmpty(),
                    f.optString("unit"), f.optDouble("startValue") ?: 0.0,
                    f.optDouble("currentValue") ?: 0.0, f.optDouble("targetValue") ?: 0.0,
                    f.optLong("updatedAt") ?: 0L, f.optLong("deletedAt"),
                )
            }
        }
    }
}
