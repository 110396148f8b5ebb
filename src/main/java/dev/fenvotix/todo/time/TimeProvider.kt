package dev.fenvotix.todo.time

import java.time.DayOfWeek
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.datetime.toLocalDateTime

// All "date" semantics flow through here. The calendar day is derived from
// the current instant in the zone at use time, so day rollover needs no
// scheduling. The zone itself is captured once at construction.
class TimeProvider(
    private val clock: Clock = Clock.System,
    private val zone: TimeZone = TimeZone.currentSystemDefault(),
) {
    fun nowMillis(): Long = clock.now().toEpochMilliseconds()

    /** Today's calendar date, recomputed from the current instant in the zone. */
    fun today(): LocalDate = clock.todayIn(zone)

    /**
     * ISO-8601 dates, so equal days compare equal as strings and sort in calendar order.
     */
    fun todayStr(): String = today().toString()

    // Emits today's date, then polls every [pollMillis] and emits again only
    // when the local calendar day has changed since the last emission.
    fun dayFlow(pollMillis: Long = 60_000L): Flow<String> = flow {
        var last = todayStr()
        emit(last)
        // Never completes; collection ends only by cancelling the collector, which delay honours.
        while (true) {
            delay(pollMillis)
            val now = todayStr()
            if (now != last) {
                last = now
                emit(now)
            }
        }
    }

    fun tomorrowStr(): String = today().plus(1, DateTimeUnit.DAY).toString()
    fun yesterdayStr(): String = today().plus(-1, DateTimeUnit.DAY).toString()

    /** The most recent weekday before today (weekends are skipped). */
    fun lastReportStartStr(): String {
        // Starts from yesterday, so today is never returned; on Monday, Sunday and Saturday are
        // skipped and Friday results, at most two extra steps.
        var d = today().plus(-1, DateTimeUnit.DAY)
        while (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) {
            d = d.plus(-1, DateTimeUnit.DAY)
        }
        return d.toString()
    }

    /**
     * Uses the zone captured at construction, so the result can differ from the UTC date.
     */
    fun dateStrOf(millis: Long): String =
        Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone).date.toString()

    fun localDateTimeOf(millis: Long): LocalDateTime =
        Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone)
}
