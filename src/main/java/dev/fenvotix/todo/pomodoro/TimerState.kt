/*
 * Immutable timer snapshot whose all-default instance is the shared IDLE constant.
 */
package dev.fenvotix.todo.pomodoro

data class TimerState(
    val phase: TimerPhase = TimerPhase.IDLE,
    val taskId: String? = null,
    val startedAt: Long = 0,
    val pausedAccumulated: Long = 0,
    val pausedAt: Long = 0,
) {
    /**
     * True for all four non-IDLE phases.
     */
    val isActive: Boolean get() = phase != TimerPhase.IDLE

    companion object {
        val IDLE = TimerState()
    }
}
