/*
 * Immutable checklist entry tied to a goal by goalId, with completion, ordering and timestamps.
 */
package dev.fenvotix.todo.model

data class GoalChecklistItem(
    val id: String,
    val goalId: String,
    val title: String,
    val completed: Boolean,
    val completedAt: Long? = null,
    val sortOrder: Long,
    val updatedAt: Long = 0,
    val deletedAt: Long? = null,
)
