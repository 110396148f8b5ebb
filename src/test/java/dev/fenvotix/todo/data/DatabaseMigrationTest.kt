package dev.fenvotix.todo.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import dev.fenvotix.todo.db.TodoDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A database file written by an older app (schema 1..4) opens through the app's driver and
 * is migrated to 5 with its rows kept. The old schemas follow TodoDbImpl.Schema.migrate: version 1
 * has no taskChecklistItem, versions 1-2 no syncState.lastSyncedAt, version 4 has task.evening and
 * no version before 5 has task.section.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseMigrationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun writeOldDatabase(name: String, version: Int) {
        val file = context.getDatabasePath(name).apply { parentFile?.mkdirs() }
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL(
            "CREATE TABLE syncState (id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1), " +
                "lastRevision INTEGER NOT NULL DEFAULT 0" + (if (version >= 3) ", lastSyncedAt INTEGER" else "") + ")",
        )
        db.execSQL(
            "CREATE TABLE task (id TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, description TEXT, " +
                "projectId TEXT, color TEXT, placement TEXT NOT NULL, scheduledDate TEXT, estimatedPomodoros INTEGER, " +
                "completedPomodoros INTEGER NOT NULL DEFAULT 0, recurrence TEXT, recurrenceTemplateId TEXT, " +
                "status TEXT NOT NULL, completedDate TEXT, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, " +
                "completedAt INTEGER, deletedAt INTEGER" + (if (version >= 4) ", evening INTEGER NOT NULL DEFAULT 0" else "") + ")",
        )
        mapOf("placement" to "placement", "scheduled" to "scheduledDate", "project" to "projectId",
            "status" to "status", "completedDate" to "completedDate")
            .forEach { (index, column) -> db.execSQL("CREATE INDEX task_$index ON task($column)") }
        if (version >= 2) {
            db.execSQL(
                "CREATE TABLE taskChecklistItem (id TEXT NOT NULL PRIMARY KEY, taskId TEXT NOT NULL, title TEXT NOT NULL, " +
                    "completed INTEGER NOT NULL, sortOrder INTEGER NOT NULL, updatedAt INTEGER NOT NULL, deletedAt INTEGER)",
            )
            db.execSQL("CREATE INDEX taskChecklist_task ON taskChecklistItem(taskId)")
            db.execSQL("INSERT INTO taskChecklistItem VALUES ('c1', 't1', 'Шаг', 1, 0, 5, NULL)")
        }
        db.execSQL("INSERT INTO syncState (id, lastRevision) VALUES (1, 42)")
        val evening = if (version >= 4) ", 1" else ""
        db.execSQL(
            "INSERT INTO task (id, title, placement, scheduledDate, estimatedPomodoros, completedPomodoros, status, " +
                "createdAt, updatedAt" + (if (version >= 4) ", evening" else "") + ") " +
                "VALUES ('t1', 'Старая задача', 'SCHEDULED', '2024-03-05', 3, 2, 'ACTIVE', 1, 2$evening)",
        )
        db.execSQL("INSERT INTO task (id, title, placement, status, createdAt, updatedAt) VALUES ('t2', 'Входящая', 'INBOX', 'ACTIVE', 3, 4)")
        db.version = version
        db.close()
    }

    @Test
    fun olderDatabasesMigrateToFiveKeepingRows() {
        for (version in 1..4) {
            val name = "todo-v$version.db"
            writeOldDatabase(name, version)
            val driver = AndroidSqliteDriver(TodoDb.Schema, context, name)
            val q = TodoDb(driver).todoQueries

            val t1 = q.selectTask("t1").executeAsOne().toDomain()
            assertEquals("Старая задача", t1.title)
            assertEquals("2024-03-05", t1.scheduledDate)
            assertEquals(3, t1.estimatedPomodoros)
            assertEquals(2, t1.completedPomodoros)
            // The version 4 evening flag becomes the EVENING section; earlier rows land in DAY.
            assertEquals(if (version >= 4) "EVENING" else "DAY", t1.section.name)
            assertEquals(listOf("t2"), q.inboxTasks().executeAsList().map { it.id })

            assertEquals(42L, q.lastRevision().executeAsOne())
            assertNull(q.lastSyncedAt().executeAsOne().lastSyncedAt)
            q.setLastSyncedAt(7L)
            assertEquals(7L, q.lastSyncedAt().executeAsOne().lastSyncedAt)

            val items = q.checklistForTask("t1").executeAsList().map { it.id }
            assertEquals(if (version >= 2) listOf("c1") else emptyList<String>(), items)
            q.upsertTaskChecklistItem("c2", "t1", "Новый", 0, 1, 9, null)
            assertEquals(items + "c2", q.checklistForTask("t1").executeAsList().map { it.id })

            val userVersion = driver.executeQuery(null, "PRAGMA user_version", { c ->
                c.next()
                QueryResult.Value(c.getLong(0))
            }, 0).value
            assertEquals(5L, userVersion)
            driver.close()
        }
    }
}
