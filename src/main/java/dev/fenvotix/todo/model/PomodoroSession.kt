package dev.fenvotix.todo.model

/**
 * Одна завершённая помодор-сессия по задаче.
 *
 * [completedDate] — дата завершения, [completedAt] — метка времени завершения.
 */
data class PomodoroSession(
    val id: String,
    val taskId: String,
    val completedAt: Long,
    val completedDate: String,
    val deletedAt: Long? = null,
)
