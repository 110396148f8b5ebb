/*
 * Holds one archived habit's fields; description, color and deletedAt are nullable, while
 * archivedAt is never null.
 */
package dev.fenvotix.todo.db

data class ArchivedHabits(
    val id: String,
    val title: String,
    val description: String?,
    val color: String?,
    val sortOrder: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val archivedAt: Long,
    val deletedAt: Long?,
)
