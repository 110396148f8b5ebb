/*
 * Immutable value holding a goal metric's start, current and target numbers, with a nullable unit
 * and a nullable deletedAt.
 */
package dev.fenvotix.todo.db

data class GoalMetric(
    val id: String,
    val goalId: String,
    val title: String,
    val unit: String?,
    val startValue: Double,
    val currentValue: Double,
    val targetValue: Double,
    val updatedAt: Long,
    val deletedAt: Long?
)
