package dev.fenvotix.todo.model

import java.time.DayOfWeek
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/**
 * Календарь цикла.
 *
 * Цикл = 12 недель от даты-понедельника включительно. Истечение срока зависит
 * только от сегодня, человеческая метка «неделя N из 12» — производное от `startDate`.
 */
object CycleCalendar {

    const val WEEKS = 12

    /** 12 недель = 84 дня. */
    const val DAYS = 84

    fun isMonday(date: LocalDate): Boolean = date.dayOfWeek == DayOfWeek.MONDAY

    /** Фиксированная дата конца цикла: start + (DAYS - 1) дней. */
    fun endDate(startDate: LocalDate): LocalDate =
        startDate.plus(DAYS - 1, DateTimeUnit.DAY)

    /**
     * Неделя цикла [1..12] для [date] или null, если дата до старта или после конца
     * цикла (вне окна [start..end]).
     */
    fun weekNumber(startDate: LocalDate, date: LocalDate): Int? {
        // Check negatives first: division truncates toward zero, so days -1 to -6 would also give
        // week 1.
        val diffDays = startDate.daysUntil(date)
        if (diffDays < 0) return null
        // Days 0–6 give week 1; day 83, the end date, gives 83/7+1 = 12.
        val week = diffDays / 7 + 1
        // From day 84 the week exceeds 12, so dates after the end give null.
        if (week !in 1..WEEKS) return null
        return week
    }

    /**
     * Метка «неделя N из 12» для показа в UI: зажата в [1..12], чтобы истёкший цикл
     * читался как «неделя 12 из 12».
     */
    fun displayWeek(startDate: LocalDate, today: LocalDate): Int {
        val diffDays = startDate.daysUntil(today)
        // Dates before the start read as week 1.
        if (diffDays < 0) return 1
        // Past the end the week is pinned at 12.
        return (diffDays / 7 + 1).coerceIn(1, WEEKS)
    }

    /** Срок цикла истёк: сегодня позже даты конца. */
    fun isExpired(startDate: LocalDate, today: LocalDate): Boolean =
        today > endDate(startDate)

    /** Первый день недели `weekNumber` [1..12] внутри цикла, начинающегося [startDate]. */
    fun weekStart(startDate: LocalDate, weekNumber: Int): LocalDate =
        startDate.plus((weekNumber - 1) * 7, DateTimeUnit.DAY)

    /** Последний день недели `weekNumber` [1..12]. */
    fun weekEnd(startDate: LocalDate, weekNumber: Int): LocalDate =
        weekStart(startDate, weekNumber).plus(6, DateTimeUnit.DAY)
}
