/*
 * Keeps projects in the local SQLDelight database and reports every local write to the sync
 * engine. Reads wrap queries as Flows on queryContext and map each row to a domain Project. Each
 * mutation loads the current row, copies it with changes and goes through persist, which first
 * upserts the row and then passes a JSON snapshot of it to the sync engine. Deletion only sets
 * deletedAt and keeps the row. The companion applier writes incoming remote records with the same
 * upsert but never calls the sync engine.
 */
package dev.fenvotix.todo.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.Project
import dev.fenvotix.todo.model.ProjectStatus
import dev.fenvotix.todo.model.TodoColor
import dev.fenvotix.todo.sync.RemoteApplier
import dev.fenvotix.todo.sync.SyncEngine
import dev.fenvotix.todo.time.TimeProvider
import kotlin.coroutines.CoroutineContext
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Projects. Projects have metadata (title, description, color) and a status
 * (`ACTIVE`/`ARCHIVED`).
 */
class ProjectRepository(
    private val db: TodoDb,
    private val sync: SyncEngine,
    private val time: TimeProvider,
    private val queryContext: CoroutineContext,
) {
    /**
     * Re-emits the mapped list each time the activeProjects query is notified of a change.
     */
    fun active(): Flow<List<Project>> =
        db.todoQueries.activeProjects().asFlow().mapToList(queryContext).map { rows -> rows.map { it.toDomain() } }

    fun all(): Flow<List<Project>> =
        db.todoQueries.allProjects().asFlow().mapToList(queryContext).map { rows -> rows.map { it.toDomain() } }

    /**
     * Returns null for an unknown id, and the mutators below rely on that to do nothing.
     */
    fun get(id: String): Project? = db.todoQueries.selectProject(id).executeAsOneOrNull()?.toDomain()

    /** Creates a new `ACTIVE` project with the given title (and optional color). */
    fun create(title: String, color: TodoColor?): String {
        // Reads the clock once so that createdAt and updatedAt start out equal.
        val now = time.nowMillis()
        val project = Project(
            id = Uuid.random().toString(),
            title = title.trim(),
            description = null,
            color = color,
            status = ProjectStatus.ACTIVE,
            createdAt = now,
            updatedAt = now,
        )
        // The row is stored and the sync engine is notified before the caller receives the new id.
        persist(project)
        return project.id
    }

    /** Edits the project's title / description / color. NOTHING else is touched. */
    fun edit(id: String, title: String, description: String?, color: TodoColor?) {
        // An unknown id makes the edit a silent no-op.
        val p = get(id) ?: return
        // A blank description such as "  " is stored as null, and the title is trimmed, so "  Home
        // " becomes "Home".
        persist(
            p.copy(
                title = title.trim(),
                description = description?.ifBlank { null },
                color = color,
                updatedAt = time.nowMillis(),
            ),
        )
    }

    /**
     * Archives / restores the project. Changes ONLY the project's own status.
     */
    fun setArchived(id: String, archived: Boolean) {
        val p = get(id) ?: return
        // Only the status and updatedAt change, and the same status is stored again without any
        // check.
        persist(p.copy(status = if (archived) ProjectStatus.ARCHIVED else ProjectStatus.ACTIVE, updatedAt = time.nowMillis()))
    }

    /**
     * Soft delete: the row keeps its data and is marked with deletedAt, so the change can still
     * sync.
     */
    fun delete(id: String) {
        val p = get(id) ?: return
        val now = time.nowMillis()
        persist(p.copy(deletedAt = now, updatedAt = time.nowMillis()))
    }

    private fun persist(p: Project) {
        db.todoQueries.upsertProject(p.id, p.title, p.description, p.color?.name, p.status.name, p.createdAt, p.updatedAt, p.deletedAt)
        // Runs after the upsert, so the sync engine gets the same values that were just stored
        // locally.
        sync.onLocalChange(ENTITY, p.id, p.toJson())
    }

    private fun dev.fenvotix.todo.db.Project.toDomain() = Project(
        id = id,
        title = title,
        description = description,
        color = TodoColor.fromName(color),
        status = ProjectStatus.valueOf(status),
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
    )

    /**
     * The keys match the names that the applier reads from incoming records.
     */
    private fun Project.toJson() = buildJsonObject {
        put("id", id)
        put("title", title)
        putOrNull("description", description)
        putOrNull("color", color?.name)
        put("status", status.name)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        putOrNull("deletedAt", deletedAt)
    }

    companion object {
        /**
         * Entity name under which local changes are reported to the sync engine.
         */
        const val ENTITY = "projects"

        /**
         * Takes the database directly instead of a repository, so applied records are not reported
         * back as local changes.
         */
        fun applier(db: TodoDb) = RemoteApplier { records ->
            for (rec in records) {
                // Only id is required; a missing title becomes "", a missing status ACTIVE, and
                // missing createdAt/updatedAt become 0. An unknown status is not stored, since
                // reading it would throw.
                val status = rec.optString("status") ?: "ACTIVE"
                if (ProjectStatus.entries.none { it.name == status }) continue
                db.todoQueries.upsertProject(
                    id = rec.reqString("id"),
                    title = rec.optString("title") ?: "",
                    description = rec.optString("description"),
                    color = rec.optString("color"),
                    status = status,
                    createdAt = rec.optLong("createdAt") ?: 0L,
                    updatedAt = rec.optLong("updatedAt") ?: 0L,
                    deletedAt = rec.optLong("deletedAt"),
                )
            }
        }
    }
}
