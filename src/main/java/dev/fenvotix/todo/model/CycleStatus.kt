/*
 * Lists a cycle's three states; Cycle defaults to ACTIVE.
 */
package dev.fenvotix.todo.model

/** Статус цикла. */
enum class CycleStatus {
    ACTIVE,

    COMPLETED,

    CANCELED,
}
