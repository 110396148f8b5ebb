package dev.fenvotix.todo.model

import java.time.DayOfWeek
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

/** Вспомогательная логика дней недели для шаблона повторения. */
object Recurrence {
    /**
     * Unknown or blank day names are dropped silently; null input gives an empty set.
     */
    fun parse(value: String?): Set<DayOfWeek> =
        value?.split(',')
            ?.mapNotNull { runCatching { DayOfWeek.valueOf(it.trim()) }.getOrNull() }
            ?.toSet() ?: emptySet()

    /**
     * Days are ordered Monday first, so equal sets always produce the same string.
     */
    fun format(days: Set<DayOfWeek>): String =
        days.sortedBy { it.isoDayNumber }.joinToString(",") { it.name }

    /** Ближайший день из days, который не раньше from (0 дней вперёд, если сам подходит). */
    fun nextOnOrAfter(from: LocalDate, days: Set<DayOfWeek>): LocalDate? {
        // An empty set gives null.
        return days.map { dow ->
            val diff = ((dow.isoDayNumber - from.dayOfWeek.isoDayNumber) % 7 + 7) % 7
            from.plus(diff, DateTimeUnit.DAY)
        }.minOrNull()
    }

    /** Ближайший день из days строго позже from (минимум 1 день вперёд). */
    fun nextAfter(from: LocalDate, days: Set<DayOfWeek>): LocalDate? =
        days.map { dow ->
            val diff = ((dow.isoDayNumber - from.dayOfWeek.isoDayNumber) % 7 + 7) % 7
            // Zero means the same weekday, so jump a full week.
            from.plus(if (diff == 0) 7 else diff, DateTimeUnit.DAY)
        }.minOrNull()
}
