/*
 * Stores and reads weekly reports and per-metric snapshots in the SQLDelight database, and passes
 * local writes on to the sync engine. Reads come in two forms. The Flow variants re-run on
 * queryContext whenever the query's tables change and emit mapped domain lists. The "Now" variants
 * run once on the calling thread. saveReport writes the report first and then its snapshots, and
 * each persist helper upserts a row before handing the entity name, id and a JSON copy to
 * SyncEngine.onLocalChange. The companion appliers go the other way, upserting remote records
 * straight into the database without calling the sync engine.
 */
package dev.fenvotix.todo.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.MetricSnapshot
import dev.fenvotix.todo.model.WeeklyReport
import dev.fenvotix.todo.sync.RemoteApplier
import dev.fenvotix.todo.sync.SyncEngine
import dev.fenvotix.todo.time.TimeProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReportRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val time: TimeProvider,
    private val queryContext: CoroutineContext,
) {
    // ---------- read ----------

    fun reportsForCycle(cycleId: String): Flow<List<WeeklyReport>> =
        db.todoQueries.reportsForCycle(cycleId)
            .asFlow().mapToList(queryContext).map { list -> list.map { it.toDomain() } }

    fun reportsForCycleNow(cycleId: String): List<WeeklyReport> =
        db.todoQueries.reportsForCycle(cycleId).executeAsList().map { it.toDomain() }

    fun reportForWeek(cycleId: String, weekNumber: Int): WeeklyReport? =
        db.todoQueries.reportForWeek(cycleId, weekNumber.toLong()).executeAsOneOrNull()?.toDomain()

    fun snapshotsForMetric(metricId: String): Flow<List<MetricSnapshot>> =
        db.todoQueries.snapshotsForMetric(metricId)
            .asFlow().mapToList(queryContext).map { list -> list.map { it.toDomain() } }

    fun snapshotsForMetricNow(metricId: String): List<MetricSnapshot> =
        db.todoQueries.snapshotsForMetric(metricId).executeAsList().map { it.toDomain() }

    /**
     * Returns null both when no row exists and when the row is soft-deleted (deletedAt set), so
     * callers get the same answer in both cases.
     */
    fun snapshotValue(metricId: String, weekNumber: Int): Double? =
        db.todoQueries.selectSnapshot(metricId, weekNumber.toLong())
            .executeAsOneOrNull()
            ?.takeIf { it.deletedAt == null }
            ?.value_

    // ---------- mutate ----------

    /** Upserts the [weekNumber] report — summary is replaced whole, a blank one is stored
     *  as null — then upserts each [values] entry as a [MetricSnapshot]. */
    fun saveReport(cycleId: String, weekNumber: Int, summary: String?, values: Map<String, Double>) {
        val now = time.nowMillis()
        val id = WeeklyReport.reportId(cycleId, weekNumber)
        // The existing row is read only to keep its original createdAt. A first save at now=1000
        // gets createdAt=1000, and a later save at now=2000 keeps createdAt=1000 while setting
        // updatedAt=2000. Writing deletedAt = null also clears any earlier soft delete.
        val existing = getReport(id)
        persistReport(
            WeeklyReport(
                id = id,
                cycleId = cycleId,
                weekNumber = weekNumber,
                summary = summary?.takeIf { it.isNotBlank() },
                createdAt = existing?.createdAt ?: now,
                updatedAt = now,
                deletedAt = null,
            ),
        )
        // Only metrics present in values are written, so snapshots for other metrics in this week
        // are left untouched. An empty map writes no snapshots. Every snapshot shares the report's
        // now timestamp.
        values.forEach { (metricId, value) ->
            persistSnapshot(
                MetricSnapshot(
                    metricId = metricId,
                    weekNumber = weekNumber,
                    value = value,
                    updatedAt = now,
                    deletedAt = null,
                ),
            )
        }
    }

    fun getReport(id: String): WeeklyReport? =
        db.todoQueries.selectReport(id).executeAsOneOrNull()?.toDomain()

    private fun persistReport(r: WeeklyReport) {
        db.todoQueries.upsertReport(
            id = r.id,
            cycleId = r.cycleId,
            weekNumber = r.weekNumber.toLong(),
            summary = r.summary,
            createdAt = r.createdAt,
            updatedAt = r.updatedAt,
            deletedAt = r.deletedAt,
        )
        // The sync call runs after the upsert, so the queued change carries exactly what was just
        // written. The id argument equals the JSON "id" field.
        sync.onLocalChange(REPORT_ENTITY, r.id, r.toJson())
    }

    private fun persistSnapshot(s: MetricSnapshot) {
        db.todoQueries.upsertSnapshot(
            metricId = s.metricId,
            weekNumber = s.weekNumber.toLong(),
            value_ = s.value,
            updatedAt = s.updatedAt,
            deletedAt = s.deletedAt,
        )
        // Snapshot rows have no id column, so the sync id is derived from metricId and weekNumber.
        // This is the same value that toJson places under "id".
        sync.onLocalChange(SNAPSHOT_ENTITY, MetricSnapshot.snapshotId(s.metricId, s.weekNumber), s.toJson())
    }

    private fun dev.fenvotix.todo.db.WeeklyReport.toDomain() =
        WeeklyReport(id, cycleId, weekNumber.toInt(), summary, createdAt, updatedAt, deletedAt)

    private fun dev.fenvotix.todo.db.MetricSnapshot.toDomain() =
        MetricSnapshot(metricId, weekNumber.toInt(), value_, updatedAt, deletedAt)

    /**
     * These keys are the ones reportApplier reads back from remote records, so renaming one here
     * breaks the round trip.
     */
    private fun WeeklyReport.toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("cycleId", cycleId)
        put("weekNumber", weekNumber)
        putOrNull("summary", summary)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        putOrNull("deletedAt", deletedAt)
    }

    /**
     * The "id" written here is for the sync layer only; snapshotApplier ignores it and rebuilds
     * the key from metricId and weekNumber.
     */
    private fun MetricSnapshot.toJson(): JsonObject = buildJsonObject {
        put("id", MetricSnapshot.snapshotId(metricId, weekNumber))
        put("metricId", metricId)
        put("weekNumber", weekNumber)
        put("value", value)
        put("updatedAt", updatedAt)
        putOrNull("deletedAt", deletedAt)
    }

    companion object {
        /**
         * Entity names tagged on every local change sent from this class.
         */
        const val REPORT_ENTITY = "weeklyReports"
        const val SNAPSHOT_ENTITY = "metricSnapshots"

        fun reportApplier(db: TodoDb): RemoteApplier = RemoteApplier { records ->
            for (r in records) {
                // Only "id" is required. A missing cycleId becomes an empty string, and a missing
                // weekNumber or timestamp becomes 0. Missing summary and deletedAt stay null. No
                // sync call is made here, so applying remote records does not queue them back as
                // local changes.
                db.todoQueries.upsertReport(
                    id = r.reqString("id"),
                    cycleId = r.optString("cycleId") ?: "",
                    weekNumber = r.optLong("weekNumber") ?: 0L,
                    summary = r.optString("summary"),
                    createdAt = r.optLong("createdAt") ?: 0L,
                    updatedAt = r.optLong("updatedAt") ?: 0L,
                    deletedAt = r.optLong("deletedAt"),
                )
            }
        }

        /** Upserts by the (metricId, weekNumber) natural key rather than the envelope's
         *  `id`. Envelopes missing either key field are skipped rather than partially
         *  upserted. */
        fun snapshotApplier(db: TodoDb): RemoteApplier = RemoteApplier { records ->
            for (r in records) {
                // continue moves on to the next record, so a record lacking metricId or weekNumber
                // writes nothing. A missing value, by contrast, is stored as 0.0.
                val metricId = r.optString("metricId") ?: continue
                val weekNumber = r.optLong("weekNumber") ?: continue
                db.todoQueries.upsertSnapshot(
                    metricId = metricId,
                    weekNumber = weekNumber,
                    value_ = r.optDouble("value") ?: 0.0,
                    updatedAt = r.optLong("updatedAt") ?: 0L,
                    deletedAt = r.optLong("deletedAt"),
                )
            }
        }
    }
}
