/*
 * Holds a date key, all task ids in one taskIds string, and update and deletion timestamps.
 */
package dev.fenvotix.todo.db

data class DayOrder(
    val date: String,
    val taskIds: String,
    val updatedAt: Long,
    val deletedAt: Long?,
)
