package dev.fenvotix.todo.data

import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.sync.RemoteApplier

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Full export/import of the local database to a backup file.
 *
 * Import is TRANSACTIONAL: within one `db.todoQueries.transaction { }` the
 * domain tables are wiped, records are written back via [RemoteApplier] and
 * every record is enqueued for sync.
 */
class BackupService(
    private val db: TodoDb,
    private val appliers: Map<String, RemoteApplier>,
    private val schemaVersion: Long,
    private val now: () -> Long,
) {
    private val json = Json { prettyPrint = true }

    /** Serializes all entities to a backup string. */
    fun export(): String {
        val entities = db.exportEntities()
        val root = buildJsonObject {
            put("formatVersion", FORMAT_VERSION)
            put("schemaVersion", schemaVersion)
            put("exportedAt", now())
            put("entities", buildJsonObject {
                entities.forEach { (name, records) -> put(name, JsonArray(records)) }
            })
        }
        return json.encodeToString(JsonObject.serializer(), root)
    }

    /**
     * Imports the backup from string [text], REPLACING all local data.
     * Throws [BackupException] without hitting the database if the structure is invalid.
     */
    @Throws(BackupException::class)
    fun import(text: String) {
        // Any parse failure or a non-object root becomes a BackupException. All checks up to the
        // transaction run before the database is touched.
        val root = runCatching { json.parseToJsonElement(text).jsonObject }
            .getOrElse { throw BackupException("Файл не распознан как JSON-бэкап") }

        val format = root.optLong("formatVersion")
        // Only exactly FORMAT_VERSION is accepted; any other value rejects the file.
        if (format != FORMAT_VERSION) {
            throw BackupException("Неподдерживаемый формат бэкапа (formatVersion=$format)")
        }
        // A file without schemaVersion counts as 0, so only files newer than the app are rejected.
        val fileSchema = root.optLong("schemaVersion") ?: 0L
        if (fileSchema > schemaVersion) {
            throw BackupException(
                "Бэкап новее приложения (schemaVersion=$fileSchema > $schemaVersion)" +
                    " — обновите приложение",
            )
        }
        val entities = root["entities"] as? JsonObject
            ?: throw BackupException("В бэкапе нет раздела entities")

        // Wipe, restore, enqueue and revision reset commit together; an exception inside rolls
        // back the wipe as well.
        db.todoQueries.transaction {
            db.wipeDomainTables()
            // One timestamp is shared by every record queued in this import.
            val stamp = now()
            // Entities are restored in the order they appear in the file.
            for ((entity, arr) in entities) {
                // A non-array entity value or non-object element is dropped silently rather than
                // failing the import.
                val records = (arr as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
                if (records.isEmpty()) continue
                // With no applier for this entity, its records are not written locally but are
                // still queued for sync.
                appliers[entity]?.applyRemote(records)
                // Queue for sync as if written locally.
                records.forEach { rec ->
                    val id = rec.optString("id") ?: return@forEach
                    db.todoQueries.enqueue(entity, id, rec.toString(), stamp)
                }
            }
            // Reset the sync revision.
            db.todoQueries.setLastRevision(0L)
        }
    }

    companion object {
        const val FORMAT_VERSION = 1L
        const val FILE_PREFIX = "todo-backup"
    }
}
