/*
 * Holds base URL and token; data-class equality compares both fields.
 */
package dev.fenvotix.todo.sync

data class ServerConfig(val baseUrl: String, val token: String)
