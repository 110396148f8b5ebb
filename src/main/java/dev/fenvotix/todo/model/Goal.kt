package dev.fenvotix.todo.model

/** Доменная модель цели внутри цикла с полем удаления. */
data class Goal(
    val id: String,
    val cycleId: String,
    val title: String,
    val description: String? = null,
    val color: TodoColor? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
)
