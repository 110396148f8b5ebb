/*
 * Keeps a numeric id, the last revision and an optional last sync time.
 */
package dev.fenvotix.todo.db

data class SyncState(
    val id: Long,
    val lastRevision: Long,
    val lastSyncedAt: Long?,
)
