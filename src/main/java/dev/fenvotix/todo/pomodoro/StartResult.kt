/*
 * Sealed set of three singleton outcomes, so `when` checks are exhaustive.
 */
package dev.fenvotix.todo.pomodoro

sealed interface StartResult {
    data object Started : StartResult
    data object NeedsConfirmReset : StartResult
    data object Rejected : StartResult
}
