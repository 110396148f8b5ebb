package dev.fenvotix.todo.data

/** Import error with human-readable message. */
class BackupException(message: String) : Exception(message)
