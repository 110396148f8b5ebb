/*
 * Pairs a new TimerState with effects to run; effects default empty.
 */
package dev.fenvotix.todo.pomodoro

data class Transition(
    val state: TimerState,
    val effects: List<PomodoroEffect> = emptyList(),
)
