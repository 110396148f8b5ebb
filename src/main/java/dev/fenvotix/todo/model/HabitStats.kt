package dev.fenvotix.todo.model

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * Считает статистику привычек: выполнено/всего дней по неделе и месяцу,
 * текущий и лучший стрик, разбивку по цвету.
 *
 * total = число дней в диапазоне (0, если диапазон пуст).
 */
object HabitStats {

    data class PeriodStat(val done: Int, val total: Int) {
        val percent: Int get() = if (total == 0) 0 else (done * 100 / total)
    }

    /**
     * isoDayNumber runs from Monday=1 to Sunday=7, so weeks start on Monday. A Sunday steps back 6
     * days.
     */
    fun weekStart(date: LocalDate): LocalDate =
        date.minus(date.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY)

    fun weekEnd(date: LocalDate): LocalDate = weekStart(date).plus(6, DateTimeUnit.DAY)

    fun monthStart(date: LocalDate): LocalDate = LocalDate(date.year, date.month, 1)

    /**
     * The first of the next month minus one day gives 28 to 31 days without per-month tables, leap
     * February included.
     */
    fun monthEnd(date: LocalDate): LocalDate =
        monthStart(date).plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)

    /** Сколько отмеченных дней попадает в диапазон от start до end включительно. */
    fun periodStat(completed: Set<LocalDate>, start: LocalDate, end: LocalDate): PeriodStat {
        // daysUntil excludes end, so +1 makes the range inclusive. When start equals end, total is
        // 1.
        val total = start.daysUntil(end) + 1
        if (total <= 0) return PeriodStat(0, 0)
        val done = completed.count { it >= start && it <= end }
        return PeriodStat(done, total)
    }

    fun weekStat(completed: Set<LocalDate>, today: LocalDate): PeriodStat =
        periodStat(completed, weekStart(today), weekEnd(today))

    fun monthStat(completed: Set<LocalDate>, today: LocalDate): PeriodStat =
        periodStat(completed, monthStart(today), monthEnd(today))

    /** Текущий стрик: дни подряд назад от сегодня (если сегодня не отмечено — с вчера). */
    fun currentStreak(completed: Set<LocalDate>, today: LocalDate): Int {
        // An unmarked today does not break the streak yet, so counting starts from yesterday.
        var day = if (completed.contains(today)) today else today.minus(1, DateTimeUnit.DAY)
        var count = 0
        while (completed.contains(day)) {
            count++
            day = day.minus(1, DateTimeUnit.DAY)
        }
        return count
    }

    /** Лучший стрик за всё время. */
    fun bestStreak(completed: Set<LocalDate>): Int {
        if (completed.isEmpty()) return 0
        val sorted = completed.sorted()
        var best = 1
        var run = 1
        for (i in 1 until sorted.size) {
            // The input is a Set, so there are no duplicate dates after sorting. Any gap resets
            // the run to 1.
            run = if (sorted[i - 1].plus(1, DateTimeUnit.DAY) == sorted[i]) run + 1 else 1
            if (run > best) best = run
        }
        return best
    }

    /** Сводит сумму done/total по цвету привычки — для разбивки «по цветам». */
    fun byColor(perHabit: List<Pair<TodoColor, PeriodStat>>): List<Pair<TodoColor, PeriodStat>> {
        val order = mutableListOf<TodoColor>()
        val done = HashMap<TodoColor, Int>()
        val total = HashMap<TodoColor, Int>()
        for ((color, stat) in perHabit) {
            // Colors keep the order of their first appearance.
            if (color !in done) order.add(color)
            done[color] = (done[color] ?: 0) + stat.done
            total[color] = (total[color] ?: 0) + stat.total
        }
        return order.map { it to PeriodStat(done[it] ?: 0, total[it] ?: 0) }
    }
}
