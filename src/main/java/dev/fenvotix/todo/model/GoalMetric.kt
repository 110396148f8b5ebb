/*
 * Immutable numeric goal measure whose progress fraction is computed on each read from its stored
 * values.
 */
package dev.fenvotix.todo.model

data class GoalMetric(
    val id: String,
    val goalId: String,
    val title: String,
    val unit: String? = null,
    val startValue: Double,
    val currentValue: Double,
    val targetValue: Double,
    val updatedAt: Long = 0,
    val deletedAt: Long? = null,
) {
    val progress: Double
        get() {
            val range = targetValue - startValue
            // A zero range would divide by zero, so such a metric reads 1.0 only once current
            // equals target.
            return if (range == 0.0) {
                if (currentValue == targetValue) 1.0 else 0.0
            } else {
                (currentValue - startValue) / range
            }
        }
}
