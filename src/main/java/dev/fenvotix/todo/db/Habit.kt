/*
 * Immutable habit value; equality, hashCode and copy() cover all nine fields, including the
 * nullable archivedAt and deletedAt.
 */
package dev.fenvotix.todo.db

data class Habit(
    val id: String,
    val title: String,
    val description: String?,
    val color: String?,
    val sortOrder: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val archivedAt: Long?,
    val deletedAt: Long?
)
