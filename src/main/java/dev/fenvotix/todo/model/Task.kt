package dev.fenvotix.todo.model

data class Task(
    val id: String,
    val title: String,
    val description: String? = null,
    val projectId: String? = null,
    val color: TodoColor? = null,
    /** Текущее место/состояние задачи. */
    val placement: Placement = Placement.INBOX,
    /** ISO-дата LocalDate или null. */
    val scheduledDate: String? = null,
    val section: DaySection = DaySection.DAY,
    /** Оценка объёма работы в помидорах; null = не оценено. */
    val estimatedPomodoros: Int? = null,
    val completedPomodoros: Int = 0,
    /** Шаблон повторения в формате Recurrence: "MONDAY,WEDNESDAY,FRIDAY". */
    val recurrence: String? = null,
    /** Id шаблона-источника повторения; на самом шаблоне null. */
    val recurrenceTemplateId: String? = null,
    val status: TaskStatus = TaskStatus.ACTIVE,
    val completedDate: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
    val deletedAt: Long? = null,
) {
    /**
     * Only the status counts; completedAt or completedDate alone do not mark completion.
     */
    val isCompleted: Boolean get() = status == TaskStatus.COMPLETED

    /**
     * A task in a project always takes the project color, even when that is null, and ignores its
     * own.
     */
    fun effectiveColor(projectColor: TodoColor?): TodoColor? =
        if (projectId != null) projectColor else color
}
