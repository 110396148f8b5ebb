package dev.fenvotix.todo.sync

import kotlinx.serialization.json.JsonObject

// Entity rows come back as raw JSON objects, grouped by key.
data class SyncResponse(
    val revision: Long,
    val changes: Map<String, List<JsonObject>>,
)
