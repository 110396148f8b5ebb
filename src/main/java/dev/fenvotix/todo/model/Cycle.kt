package dev.fenvotix.todo.model

/**
 * Доменная модель цикла с полями статуса/удаления.
 * `status` по умолчанию ACTIVE.
 */
data class Cycle(
    val id: String,
    val title: String,
    /** Дата начала цикла. Цикл = 12 недель от даты-понедельника. */
    val startDate: String,
    /** Дата конца цикла. */
    val endDate: String,
    val status: CycleStatus = CycleStatus.ACTIVE,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
)
