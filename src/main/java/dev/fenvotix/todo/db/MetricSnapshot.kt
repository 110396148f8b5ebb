/*
 * Immutable value linking a metricId and a weekNumber to a Double held in value_.
 */
package dev.fenvotix.todo.db

data class MetricSnapshot(
    val metricId: String,
    val weekNumber: Long,
    val value_: Double,
    val updatedAt: Long,
    val deletedAt: Long?
)
