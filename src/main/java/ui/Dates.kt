/*
 * Turns ISO date strings such as "2025-03-05" into short and full Russian texts and renders the
 * last-sync moment, picking month and weekday names from fixed lists by position.
 */
package ui

import dev.fenvotix.todo.time.TimeProvider
import java.time.DayOfWeek
import kotlinx.datetime.LocalDate

// Russian date texts for ISO dates ("2025-03-05").

private val MONTHS_SHORT = listOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

private val MONTHS_FULL = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

private val WEEKDAYS_FULL = listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")

/** "5 мар". */
fun formatRuShort(date: String): String {
    val d = LocalDate.parse(date)
    // monthNumber runs 1..12, so subtracting one indexes the twelve-entry list; a March date gives
    // index 2.
    return "${d.dayOfMonth} ${MONTHS_SHORT[d.monthNumber - 1]}"
}

/** Day heading: "Среда, 5 марта". */
fun formatRuFull(date: String): String {
    val d = LocalDate.parse(date)
    // dayOfWeek.ordinal is 0 for Monday up to 6 for Sunday, which matches the list order, so a
    // Wednesday gives index 2.
    return "${WEEKDAYS_FULL[d.dayOfWeek.ordinal]}, ${d.dayOfMonth} ${MONTHS_FULL[d.monthNumber - 1]}"
}

@JvmName("formatRuFullOf")
fun String.formatRuFull(): String = formatRuFull(this)

/** "Пн".."Вс". */
fun weekdayShort(day: DayOfWeek): String = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")[day.ordinal]

/** Time of the last sync: "14:05" today, "5 мар 14:05" on an earlier day. */
fun formatSyncTime(millis: Long, time: TimeProvider): String {
    val dt = time.localDateTimeOf(millis)
    val hm = "%02d:%02d".format(dt.hour, dt.minute)
    // formatRuShort parses its input again, so the date is passed as the ISO text that
    // LocalDate.toString returns.
    return if (dt.date == time.today()) hm else "${formatRuShort(dt.date.toString())} $hm"
}
