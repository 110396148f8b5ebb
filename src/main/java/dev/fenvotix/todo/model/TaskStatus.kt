/*
 * Two states a task can be in: still active or completed.
 */
package dev.fenvotix.todo.model

enum class TaskStatus {
    ACTIVE,
    COMPLETED
}
