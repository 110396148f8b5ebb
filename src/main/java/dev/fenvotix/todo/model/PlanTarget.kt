package dev.fenvotix.todo.model

/**
 * Куда поставить задачу при «Спланировать»: сегодня, завтра, конкретную дату
 * или в «Когда-нибудь». Смысл (дата «сегодня») решает вызывающий.
 */
sealed interface PlanTarget {
    /** Поставить на сегодня. */
    data object Today : PlanTarget
    /** Поставить на завтра. */
    data object Tomorrow : PlanTarget
    /** Поставить на конкретную дату. */
    data class OnDate(val date: String) : PlanTarget
    /** Убрать в «Когда-нибудь». */
    data object Someday : PlanTarget
}
