/*
 * Immutable goal record tied to a cycle through cycleId; description, color and deletedAt may be
 * null.
 */
package dev.fenvotix.todo.db

data class Goal(
    val id: String,
    val cycleId: String,
    val title: String,
    val description: String?,
    val color: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
)
