/*
 * Side effects that reconcile reports for the controller to carry out.
 */
package dev.fenvotix.todo.pomodoro

sealed interface PomodoroEffect {
    data class SessionCompleted(val taskId: String, val completedAt: Long) : PomodoroEffect
    data object BreakEnded : PomodoroEffect
}
