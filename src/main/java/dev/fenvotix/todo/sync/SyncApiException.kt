package dev.fenvotix.todo.sync

/**
 * Ошибка обмена с сервером. [message] — техническое описание.
 */
class SyncApiException(message: String) : Exception(message)
