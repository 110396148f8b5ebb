package dev.fenvotix.todo.sync

// Sync status: whether a sync is running and what the last one produced.
sealed interface SyncStatus {
    data object Idle : SyncStatus
    data object Running : SyncStatus
    /**
     * Records the revision reached and a timestamp in milliseconds.
     */
    data class Success(val revision: Long, val atMillis: Long) : SyncStatus
    data class Error(val message: String) : SyncStatus
}
