/*
 * Fun interface: any lambda over a List<JsonObject> can implement it.
 */
package dev.fenvotix.todo.sync

import kotlinx.serialization.json.JsonObject

fun interface RemoteApplier {
    fun applyRemote(records: List<JsonObject>)
}
