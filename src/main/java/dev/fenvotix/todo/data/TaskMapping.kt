package dev.fenvotix.todo.data

import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.Placement
import dev.fenvotix.todo.model.Task
import dev.fenvotix.todo.model.TaskStatus
import dev.fenvotix.todo.model.TodoColor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import dev.fenvotix.todo.db.Task as DbTask

/** Entity name for tasks. */
internal const val TASK_ENTITY = "tasks"

/** Resolves a stored section name; unknown or missing names fall back to [DaySection.DAY]. */
internal fun sectionOf(raw: String?): DaySection =
    DaySection.entries.firstOrNull { it.name == raw } ?: DaySection.DAY

/** Map a SQLDelight row to the domain model. */
internal fun DbTask.toDomain(): Task = Task(
    id = id,
    title = title,
    description = description,
    projectId = projectId,
    color = TodoColor.fromName(color),
    placement = Placement.valueOf(placement),
    scheduledDate = scheduledDate,
    section = sectionOf(section),
    estimatedPomodoros = estimatedPomodoros?.toInt(),
    completedPomodoros = completedPomodoros.toInt(),
    recurrence = recurrence,
    recurrenceTemplateId = recurrenceTemplateId,
    status = TaskStatus.valueOf(status),
    completedDate = completedDate,
    createdAt = createdAt,
    updatedAt = updatedAt,
    completedAt = completedAt,
    deletedAt = deletedAt,
)

/** Map a domain task to its JSON object. */
internal fun Task.toJson(): JsonObject = buildJsonObject {
    // The keys written here are the ones toTask reads, so a Task survives a JSON round trip.
    put("id", id)
    put("title", title)
    putOrNull("description", description)
    putOrNull("projectId", projectId)
    putOrNull("color", color?.name)
    put("placement", placement.name)
    putOrNull("scheduledDate", scheduledDate)
    // The section is always written, so toTask never needs the evening fallback for JSON that this
    // function produced.
    put("section", section.name)
    putOrNull("estimatedPomodoros", estimatedPomodoros?.toLong())
    put("completedPomodoros", completedPomodoros.toLong())
    putOrNull("recurrence", recurrence)
    putOrNull("recurrenceTemplateId", recurrenceTemplateId)
    put("status", status.name)
    putOrNull("completedDate", completedDate)
    put("createdAt", createdAt)
    put("updatedAt", updatedAt)
    putOrNull("completedAt", completedAt)
    putOrNull("deletedAt", deletedAt)
}

/**
 * Decode a JSON object into a domain [Task]. [section] is used when present; otherwise falls back
 * to the `evening` boolean.
 */
internal fun JsonObject.toTask(): Task {
    // A missing placement becomes INBOX, but a placement name that is present and unknown makes
    // Placement.valueOf throw IllegalArgumentException.
    val placement = optString("placement") ?: "INBOX"
    // For example, {"id":"a","evening":true} with no section decodes as EVENING.
    // {"section":"X","evening":true} decodes as DAY, because sectionOf maps unknown names to DAY
    // and the boolean is then ignored. A missing status becomes ACTIVE and missing timestamps
    // become 0.
    return Task(
        id = reqString("id"),
        title = optString("title").orEmpty(),
        description = optString("description"),
        projectId = optString("projectId"),
        color = TodoColor.fromName(optString("color")),
        placement = Placement.valueOf(placement),
        scheduledDate = optString("scheduledDate"),
        section = optString("section")?.let(::sectionOf)
            ?: if (optBool("evening") == true) DaySection.EVENING else DaySection.DAY,
        estimatedPomodoros = optInt("estimatedPomodoros"),
        completedPomodoros = optInt("completedPomodoros") ?: 0,
        recurrence = optString("recurrence"),
        recurrenceTemplateId = optString("recurrenceTemplateId"),
        status = TaskStatus.valueOf(optString("status") ?: "ACTIVE"),
        completedDate = optString("completedDate"),
        createdAt = optLong("createdAt") ?: 0L,
        updatedAt = optLong("updatedAt") ?: 0L,
        completedAt = optLong("completedAt"),
        deletedAt = optLong("deletedAt"),
    )
}

/** Insert-or-replace a full task row. */
internal fun TodoDb.writeTask(t: Task) {
    todoQueries.upsertTask(
        id = t.id,
        title = t.title,
        description = t.description,
        projectId = t.projectId,
        color = t.color?.name,
        placement = t.placement.name,
        scheduledDate = t.scheduledDate,
        section = t.section.name,
        estimatedPomodoros = t.estimatedPomodoros?.toLong(),
        completedPomodoros = t.completedPomodoros.toLong(),
        recurrence = t.recurrence,
        recurrenceTemplateId = t.recurrenceTemplateId,
        status = t.status.name,
        completedDate = t.completedDate,
        createdAt = t.createdAt,
        updatedAt = t.updatedAt,
        completedAt = t.completedAt,
        deletedAt = t.deletedAt,
    )
}
