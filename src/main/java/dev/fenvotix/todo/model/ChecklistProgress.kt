/*
 * Checklist progress as done and total counts.
 */
package dev.fenvotix.todo.model

/** Простой домен чеклиста. */
data class ChecklistProgress(
    val done: Int,
    val total: Int,
) {
    /**
     * A checklist with zero items never counts as complete.
     */
    val isComplete: Boolean get() = total > 0 && done == total
}
