/*
 * Holds an optional summary for one numbered week of a cycle, plus timestamps.
 */
package dev.fenvotix.todo.model

/**
 * 每周总结：一个 cycle 的第 N 周可添加一条总结。
 */
data class WeeklyReport(
    val id: String,              // "<cycleId>_w<N>"
    val cycleId: String,
    val weekNumber: Int,
    val summary: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
) {
    companion object {
        /**
         * Builds the id from cycle and week, so cycle "c1" and week 3 give "c1_w3".
         */
        fun reportId(cycleId: String, weekNumber: Int): String = "${cycleId}_w$weekNumber"
    }
}
