/*
 * Names three sections of a day: urgent, day, evening.
 */
package dev.fenvotix.todo.model

enum class DaySection { URGENT, DAY, EVENING }
