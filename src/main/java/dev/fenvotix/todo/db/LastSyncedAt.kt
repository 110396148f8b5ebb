/*
 * Wraps a single nullable Long, so an absent timestamp stays representable as null.
 */
package dev.fenvotix.todo.db

data class LastSyncedAt(
    val lastSyncedAt: Long?
)
