/*
 * Pairs a server URL with a token, without the id that Settings has.
 */
package dev.fenvotix.todo.db

data class SelectSettings(
    val serverUrl: String,
    val token: String,
)
