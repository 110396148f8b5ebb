/*
 * Builds a full-data backup payload and supports clearing the same data. The export runs one
 * export query per domain table, thirteen in all, and turns each row into a flat JSON object under
 * a fixed entity key. Nullable columns go through putOrNull, and non-null ones go through put. A
 * few fields are reshaped on the way out: integer flags become booleans, stored task-id text
 * becomes a real JSON array, and key-less tables get composite ids. The wipe function deletes from
 * those thirteen tables and then clears the outbox.
 */
package dev.fenvotix.todo.data

import dev.fenvotix.todo.db.TodoDb
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Default configuration, used only to parse stored taskIds text. Text that is not valid JSON makes
 * parseToJsonElement throw, and the runCatching below catches it.
 */
private val backupJson = Json { }

/** All domain rows grouped by entity key — the payload of a full-data backup. */
internal fun TodoDb.exportEntities(): Map<String, List<JsonObject>> = buildMap {
    // executeAsList loads the whole table into memory before mapping, producing exactly one JSON
    // object per row, including rows with deletedAt set.
    put("tasks", todoQueries.exportTasks().executeAsList().map { r ->
        buildJsonObject {
            put("id", r.id); put("title", r.title); putOrNull("description", r.description)
            putOrNull("projectId", r.projectId); putOrNull("color", r.color); put("placement", r.placement)
            putOrNull("scheduledDate", r.scheduledDate); put("section", r.section)
            putOrNull("estimatedPomodoros", r.estimatedPomodoros); put("completedPomodoros", r.completedPomodoros)
            putOrNull("recurrence", r.recurrence); putOrNull("recurrenceTemplateId", r.recurrenceTemplateId)
            put("status", r.status); putOrNull("completedDate", r.completedDate)
            put("createdAt", r.createdAt); put("updatedAt", r.updatedAt)
            putOrNull("completedAt", r.completedAt); putOrNull("deletedAt", r.deletedAt)
        }
    })
    // The exported key is taskChecklistItems, while the goal checklist further down is exported as
    // goalChecklistItems.
    put("taskChecklistItems", todoQueries.exportTaskChecklistItems().executeAsList().map { r ->
        buildJsonObject {
            put("id", r.id); put("taskId", r.taskId); put("title", r.title)
            // The 0/1 `completed` INTEGER flag is emitted as a JSON boolean
            put("completed", r.completed == 1L); put("sortOrder", r.sortOrder)
            put("updatedAt", r.updatedAt); putOrNull("deletedAt", r.deletedAt)
        }
    })
    put("projects", todoQueries.exportProjects().executeAsList().map { r ->
        buildJsonObject {
            put("id", r.id); put("title", r.title); putOrNull("description", r.description)
            putOrNull("color", r.color); put("status", r.status)
            put("createdAt", r.createdAt); put("updatedAt", r.updatedAt); putOrNull("deletedAt", r.deletedAt)
        }
    })
    // `id` is equal to `date`; `taskIds` is emitted as a JSON array (empty when the stored text
    // cannot be parsed), never as a re-encoded string.
    put("dayOrders", todoQueries.exportDayOrders().executeAsList().map { r ->
        buildJsonObject {
            put("id", r.date); put("date", r.date)
            // Stored text such as ["a","b"] becomes a two-element array, and unparseable text
            // becomes []. Valid JSON that is not an array, such as 5, passes through as that
            // element unchanged.
            put("taskIds", runCatching { backupJson.parseToJsonElement(r.taskIds) }.getOrElse { JsonArray(emptyList()) })
            put("updatedAt", r.updatedAt); putOrNull("deletedAt", r.deletedAt)
        }
    })
    put("pomodoroSessions", todoQueries.exportPomodoroSessions().executeAsList().map { r ->
        buildJsonObject {
            put("id", r.id); put("taskId", r.taskId); put("completedAt", r.completedAt)
            put("completedDate", r.completedDate); putOrNull("deletedAt", r.deletedAt)
        }
    })
    put("habits", todoQueries.exportHabits().executeAsList().map { h ->
        buildJsonObject {
            put("id", h.id); put("title", h.title); putOrNull("description", h.description)
            putOrNull("color", h.color); put("sortOrder", h.sortOrder); put("createdAt", h.createdAt)
            put("updatedAt", h.updatedAt); putOrNull("archivedAt", h.archivedAt); putOrNull("deletedAt", h.deletedAt)
        }
    })
    put("habitRecords", todoQueries.exportHabitRecords().executeAsList().map { r ->
        buildJsonObject {
            // Stable composite id — HabitRecord rows have no surrogate key
            put("id", "${r.habitId}_${r.date}"); put("habitId", r.habitId); put("date", r.date)
            // This is the same flag conversion as for task checklist items: only 1 becomes true,
            // so 0 or any other stored value becomes false.
            put("completed", r.completed == 1L); put("updatedAt", r.updatedAt)
            putOrNull("deletedAt", r.deletedAt)
        }
    })
    put("cycles", todoQueries.exportCycles().executeAsList().map { c ->
        buildJsonObject {
            put("id", c.id); put("title", c.title); put("startDate", c.startDate); put("endDate", c.endDate)
            put("status", c.status); put("createdAt", c.createdAt); put("updatedAt", c.updatedAt)
            putOrNull("deletedAt", c.deletedAt)
        }
    })
    put("goals", todoQueries.exportGoals().executeAsList().map { g ->
        buildJsonObject {
            put("id", g.id); put("cycleId", g.cycleId); put("title", g.title)
            putOrNull("description", g.description); putOrNull("color", g.color); put("createdAt", g.createdAt)
            put("updatedAt", g.updatedAt); putOrNull("deletedAt", g.deletedAt)
        }
    })
    // The JSON key goalChecklistItems differs from the query name exportChecklistItems, so the two
    // must not be assumed to match.
    put("goalChecklistItems", todoQueries.exportChecklistItems().executeAsList().map { i ->
        buildJsonObject {
            put("id", i.id); put("goalId", i.goalId); put("title", i.title)
            // Any completed value other than 1 exports as false, while completedAt is still
            // written separately and may be non-null.
            put("completed", i.completed == 1L); putOrNull("completedAt", i.completedAt)
            put("sortOrder", i.sortOrder); put("updatedAt", i.updatedAt); putOrNull("deletedAt", i.deletedAt)
        }
    })
    put("goalMetrics", todoQueries.exportMetrics().executeAsList().map { m ->
        buildJsonObject {
            put("id", m.id); put("goalId", m.goalId); put("title", m.title)
            putOrNull("unit", m.unit); put("startValue", m.startValue); put("currentValue", m.currentValue)
            put("targetValue", m.targetValue); put("updatedAt", m.updatedAt); putOrNull("deletedAt", m.deletedAt)
        }
    })
    put("weeklyReports", todoQueries.exportReports().executeAsList().map { r ->
        buildJsonObject {
            put("id", r.id); put("cycleId", r.cycleId); put("weekNumber", r.weekNumber)
            putOrNull("summary", r.summary); put("createdAt", r.createdAt); put("updatedAt", r.updatedAt)
            putOrNull("deletedAt", r.deletedAt)
        }
    })
    put("metricSnapshots", todoQueries.exportSnapshots().executeAsList().map { s ->
        buildJsonObject {
            // Synthetic composite id — snapshot rows have no surrogate key
            put("id", "${s.metricId}_w${s.weekNumber}"); put("metricId", s.metricId)
            put("weekNumber", s.weekNumber); put("value", s.value_); put("updatedAt", s.updatedAt)
            putOrNull("deletedAt", s.deletedAt)
        }
    })
}

/** Wipe all domain tables and clear the outbox. */
internal fun TodoDb.wipeDomainTables() {
    // Each delete is its own statement, and this function opens no transaction itself. A caller
    // that needs all-or-nothing behaviour must wrap the call in one.
    todoQueries.deleteAllTasks()
    todoQueries.deleteAllTaskChecklistItems()
    todoQueries.deleteAllProjects()
    todoQueries.deleteAllDayOrders()
    todoQueries.deleteAllPomodoroSessions()
    todoQueries.deleteAllHabits()
    todoQueries.deleteAllHabitRecords()
    todoQueries.deleteAllCycles()
    todoQueries.deleteAllGoals()
    todoQueries.deleteAllChecklistItems()
    todoQueries.deleteAllMetrics()
    todoQueries.deleteAllReports()
    todoQueries.deleteAllSnapshots()
    // The outbox is cleared after the tables, so no queued entries remain that refer to rows which
    // have just been removed.
    todoQueries.clearOutbox()
}
