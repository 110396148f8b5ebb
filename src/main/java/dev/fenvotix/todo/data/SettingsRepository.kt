package dev.fenvotix.todo.data

import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.sync.ServerConfig

class SettingsRepository(private val db: TodoDb) {

    /** Persisted server settings, or null when the app isn't configured yet. */
    fun serverConfig(): ServerConfig? {
        val row = db.todoQueries.selectSettings().executeAsOneOrNull() ?: return null
        // A stored row with a blank URL or token counts as unconfigured, just like having no row.
        if (row.serverUrl.isBlank() || row.token.isBlank()) return null
        // Trailing slashes are stripped so callers can append paths directly.
        return ServerConfig(row.serverUrl.trimEnd('/'), row.token)
    }

    fun save(serverUrl: String, token: String) {
        // Values are only trimmed here; the trailing slash is stripped when the config is read.
        db.todoQueries.saveSettings(serverUrl = serverUrl.trim(), token = token.trim())
    }
}
