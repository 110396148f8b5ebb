package dev.fenvotix.todo.db

/**
 * Placement, section and status are plain strings; scheduledDate is not checked against placement.
 */
data class Task(
    val id: String,
    val title: String,
    val description: String?,
    val projectId: String?,
    val color: String?,
    val placement: String,
    val scheduledDate: String?,
    val section: String,
    val estimatedPomodoros: Long?,
    val completedPomodoros: Long,
    val recurrence: String?,
    val recurrenceTemplateId: String?,
    val status: String,
    val completedDate: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long?,
    val deletedAt: Long?,
)
