/*
 * Immutable habit definition with optional colour, ordering and lifecycle timestamps.
 */
package dev.fenvotix.todo.model

data class Habit(
    val id: String,
    val title: String,
    val description: String? = null,
    val color: TodoColor? = null,
    val sortOrder: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val archivedAt: Long? = null,
    val deletedAt: Long? = null,
) {
    /**
     * Setting either archivedAt or deletedAt makes the habit inactive.
     */
    val active: Boolean
        get() = archivedAt == null && deletedAt == null
}
