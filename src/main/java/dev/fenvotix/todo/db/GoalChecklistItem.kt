/*
 * Checklist entry linked to a goal by goalId; completed is stored as a Long, and completedAt may
 * be null.
 */
package dev.fenvotix.todo.db

data class GoalChecklistItem(
    val id: String,
    val goalId: String,
    val title: String,
    val completed: Long,
    val completedAt: Long?,
    val sortOrder: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
)
