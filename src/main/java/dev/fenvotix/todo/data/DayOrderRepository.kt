package dev.fenvotix.todo.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.sync.RemoteApplier
import dev.fenvotix.todo.sync.SyncEngine
import dev.fenvotix.todo.time.TimeProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stores the manual order of tasks **per day** as a JSON array of task ids in
 * [TodoDb] (table `DayOrder`). A day may have no row → no custom order.
 *
 * [append] / [remove] change a single id; [setOrder] replaces the complete id sequence.
 */
class DayOrderRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val time: TimeProvider,
    private val queryContext: CoroutineContext,
) {
    /** Manual order for [date]; empty list → none set. Re-emits on local changes. */
    fun order(date: String): Flow<List<String>> =
        db.todoQueries.selectDayOrder(date).asFlow().mapToOneOrNull(queryContext).map { row ->
            row?.taskIds?.let(::decode).orEmpty()
        }

    /** Current manual order for [date] (one-shot read). Empty → none set. */
    fun currentOrder(date: String): List<String> =
        db.todoQueries.selectDayOrder(date).executeAsOneOrNull()?.taskIds?.let(::decode).orEmpty()

    /** Append [taskId] to the end of [date]'s manual order (no-op if already present). */
    fun append(date: String, taskId: String) {
        // Duplicate ids are never appended, so repeated calls for the same task leave the stored
        // order unchanged.
        val current = currentOrder(date)
        if (taskId in current) return
        save(date, current + taskId)
    }

    /** Drop [taskId] from [date]'s manual order (no-op if not present). */
    fun remove(date: String, taskId: String) {
        val current = currentOrder(date)
        if (taskId !in current) return
        // List minus removes the first matching id; append never stores an id twice, so that is
        // the only one it would have added.
        save(date, current - taskId)
    }

    /** Replace [date]'s entire manual order with [taskIds]. */
    fun setOrder(date: String, taskIds: List<String>) {
        save(date, taskIds)
    }

    private fun save(date: String, ids: List<String>) {
        // The same timestamp goes into the row and the sync payload, so both sides carry identical
        // updatedAt.
        val now = time.nowMillis()
        // Local saves always pass a null deletedAt; only the remote applier forwards one.
        db.todoQueries.upsertDayOrder(date, encode(ids), now, null)
        // The row is written before sync is notified. The date is the record id because there is
        // one order per day.
        sync.onLocalChange(ENTITY, date, payload(date, ids, now))
    }

    private fun payload(date: String, ids: List<String>, updatedAt: Long) = buildJsonObject {
        put("id", date)
        put("date", date)
        put("taskIds", JsonArray(ids.map { JsonPrimitive(it) }))
        put("updatedAt", updatedAt)
    }

    private fun encode(ids: List<String>): String = json.encodeToString(listSerializer, ids)
    /**
     * A malformed stored value decodes to an empty list, which reads as no manual order.
     */
    private fun decode(raw: String): List<String> =
        runCatching { json.decodeFromString(listSerializer, raw) }.getOrDefault(emptyList())

    companion object {
        const val ENTITY = "dayOrders"
        private val json = Json { ignoreUnknownKeys = true }
        private val listSerializer = ListSerializer(String.serializer())

        /** Upserts day-order rows received from the server. */
        fun applier(db: TodoDb) = RemoteApplier { records ->
            for (rec in records) {
                // Prefers "id" and falls back to "date". A record with neither is skipped.
                val date = rec.optString("id") ?: rec.optString("date") ?: continue
                // A missing or non-array taskIds stores an empty order. A non-primitive element
                // throws.
                val ids = (rec["taskIds"] as? JsonArray)?.map { el -> el.jsonPrimitive.content }.orEmpty()
                // A missing updatedAt is stored as 0.
                db.todoQueries.upsertDayOrder(date, json.encodeToString(listSerializer, ids), rec.optLong("updatedAt") ?: 0L, rec.optLong("deletedAt"))
            }
        }
    }
}
