/*
 * Immutable cycle record whose start and end dates and status are plain strings, not numbers.
 */
package dev.fenvotix.todo.db

data class Cycle(
    val id: String,
    val title: String,
    val startDate: String,
    val endDate: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
)
