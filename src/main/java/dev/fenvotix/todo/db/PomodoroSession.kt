/*
 * Immutable value tying a taskId to its completion, kept both as a Long and as a date string.
 */
package dev.fenvotix.todo.db

data class PomodoroSession(
    val id: String,
    val taskId: String,
    val completedAt: Long,
    val completedDate: String,
    val deletedAt: Long?
)
