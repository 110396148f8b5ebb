package dev.fenvotix.todo.db

/**
 * One row per task that has live checklist items; done never exceeds total.
 */
data class TaskChecklistProgress(
    val taskId: String,
    val done: Long,
    val total: Long,
)
