package dev.fenvotix.todo.model

/**
 * Счётчики «сегодня» для фраз сводки (чистая логика).
 * [newToday] — поставлено на сегодня, [carriedOver] — оставшиеся с предыдущих
 * дней невыполненные, [doneToday] — выполнено сегодня.
 */
data class DayCounts(
    val newToday: Int,
    val carriedOver: Int,
    val doneToday: Int,
) {
    /** Активных задач на сегодня: новые + оставшиеся. */
    val activeTotal: Int get() = newToday + carriedOver

    /** Всего запланировано за день: активные + выполненные сегодня. */
    val plannedTotal: Int get() = activeTotal + doneToday
}
