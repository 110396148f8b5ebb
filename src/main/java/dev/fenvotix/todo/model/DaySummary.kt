package dev.fenvotix.todo.model

/**
 * Русские тексты уведомлений сводки. Чистая логика — слово «задача» /
 * «задачи» / «задач» склоняется по числу.
 */
object DaySummary {

    /** Вечерняя сводка: «Выполнено N из M задач.» */
    fun evening(c: DayCounts): NotificationText {
        // Zero planned tasks gets its own phrase instead of "Done 0 of 0 tasks".
        val body = if (c.plannedTotal == 0) {
            "На сегодня задач не запланировано."
        } else {
            "Выполнено ${c.doneToday} из ${c.plannedTotal} ${tasksWord(c.plannedTotal)}."
        }
        return NotificationText("Сводка дня", body)
    }

    /** Утренний план на день. */
    fun morning(c: DayCounts): NotificationText {
        val body = when {
            c.activeTotal == 0 -> "На сегодня активных задач нет."
            // With nothing carried over, the carried-over count is omitted.
            c.carriedOver == 0 -> "На сегодня ${c.activeTotal} ${tasksWord(c.activeTotal)}."
            else -> "С прошлых дней осталось ${c.carriedOver} ${tasksWord(c.carriedOver)}, " +
                "всего на сегодня ${c.activeTotal} ${tasksWord(c.activeTotal)}."
        }
        return NotificationText("План на день", body)
    }

    /** Форма слова для русского числительного: 1 задача, 2 задачи, 5 задач. */
    internal fun tasksWord(n: Int): String {
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            // Checked before mod10: 11–14 (and 111–114) take "задач" though ending in 1–4; 21
            // gives "задача".
            mod100 in 11..14 -> "задач"
            mod10 == 1 -> "задача"
            mod10 in 2..4 -> "задачи"
            else -> "задач"
        }
    }
}
