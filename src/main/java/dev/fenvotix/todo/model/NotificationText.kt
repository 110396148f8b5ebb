package dev.fenvotix.todo.model

/** Заголовок и текст уведомления сводки. */
data class NotificationText(val title: String, val body: String)
