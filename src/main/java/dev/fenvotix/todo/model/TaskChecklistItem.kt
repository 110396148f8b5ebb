/*
 * Immutable checklist entry tied to a task, ordered by sortOrder, with a nullable deletion time.
 */
package dev.fenvotix.todo.model

data class TaskChecklistItem(
    val id: String,
    val taskId: String,
    val title: String,
    val completed: Boolean,
    val sortOrder: Long,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
)
