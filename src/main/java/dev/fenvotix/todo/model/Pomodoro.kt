package dev.fenvotix.todo.model

/**
 * Помодоро-правила: фиксированные числовые оценки (Фибоначчи), от которых
 * считается длительность. Значение `null` = без оценки; чужое значение — невалидно.
 */
object Pomodoro {
    /** Минуты на одну помодор-сессию. */
    const val MINUTES_PER_POMODORO = 30

    /** Допустимые оценки в помодорах. */
    val ALLOWED_ESTIMATES: List<Int> = listOf(1, 2, 3, 5, 8, 13)

    /**
     * null means no estimate and is valid. Values off the list, such as 4, are not.
     */
    fun isValidEstimate(value: Int?): Boolean = value == null || value in ALLOWED_ESTIMATES

    /** Сумма помодор-оценок; `null` считается 0. */
    fun sumEstimates(tasks: List<Task>): Int = tasks.sumOf { it.estimatedPomodoros ?: 0 }

    /** Длительность заданного числа помодоро в минутах. */
    fun estimateMinutes(pomodoros: Int): Int = pomodoros * MINUTES_PER_POMODORO

    /** Человекочитаемая длительность: «45 мин», «2 ч», «2 ч 15 мин». */
    fun formatDuration(minutes: Int): String = when {
        minutes <= 0 -> "0 мин"
        minutes < 60 -> "$minutes мин"
        // Whole hours drop the minutes part. Otherwise 135 gives «2 ч 15 мин».
        minutes % 60 == 0 -> "${minutes / 60} ч"
        else -> "${minutes / 60} ч ${minutes % 60} мин"
    }
}
