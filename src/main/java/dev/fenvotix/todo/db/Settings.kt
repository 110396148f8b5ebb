/*
 * Holds a server URL and a token together with a numeric id.
 */
package dev.fenvotix.todo.db

data class Settings(
    val id: Long,
    val serverUrl: String,
    val token: String,
)
