/*
 * Five timer phases; only IDLE counts as inactive in TimerState.isActive.
 */
package dev.fenvotix.todo.pomodoro

enum class TimerPhase { IDLE, WORKING, PAUSED, BREAK_SUGGESTED, BREAK }
