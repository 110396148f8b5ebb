/*
 * Immutable value carrying an entity name, a record id, a string payload and a queuedAt time.
 */
package dev.fenvotix.todo.db

data class Outbox(
    val entity: String,
    val recordId: String,
    val payload: String,
    val queuedAt: Long
)
