/*
 * Immutable value pairing a habitId with a date string; completed is held as a Long.
 */
package dev.fenvotix.todo.db

data class HabitRecord(
    val habitId: String,
    val date: String,
    val completed: Long,
    val updatedAt: Long,
    val deletedAt: Long?
)
