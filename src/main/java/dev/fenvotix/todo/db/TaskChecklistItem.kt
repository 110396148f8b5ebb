package dev.fenvotix.todo.db

/**
 * completed is a Long, not a Boolean; sortOrder orders the items within one task.
 */
data class TaskChecklistItem(
    val id: String,
    val taskId: String,
    val title: String,
    val completed: Long,
    val sortOrder: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
)
