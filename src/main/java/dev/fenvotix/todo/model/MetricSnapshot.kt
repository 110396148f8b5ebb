package dev.fenvotix.todo.model

/** Значение метрики за конкретную неделю. */
data class MetricSnapshot(
    val metricId: String,
    val weekNumber: Int,
    val value: Double,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
) {
    /**
     * The same metric and week always give the same id. For example, "m1" and week 5 give "m1_w5".
     */
    companion object {
        /** Детерминированный id снимка по метрике и номеру недели. */
        fun snapshotId(metricId: String, weekNumber: Int): String = "${metricId}_w$weekNumber"
    }
}
