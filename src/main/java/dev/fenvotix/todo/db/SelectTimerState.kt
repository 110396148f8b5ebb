/*
 * Holds a timer phase, an optional task id, and its start and pause times.
 */
package dev.fenvotix.todo.db

data class SelectTimerState(
    val phase: String,
    val taskId: String?,
    val startedAt: Long,
    val pausedAccumulated: Long,
    val pausedAt: Long,
)
