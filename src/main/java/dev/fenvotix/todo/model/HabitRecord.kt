/*
 * One habit's completion flag for one date, identified by combining both values.
 */
package dev.fenvotix.todo.model

data class HabitRecord(
    val habitId: String,
    val date: String,
    val completed: Boolean,
    val updatedAt: Long = 0,
    val deletedAt: Long? = null,
) {
    val syncId: String
        get() = recordId(habitId, date)

    companion object {
        // Joins with an underscore, so habitId "a" and date "b" give "a_b".
        fun recordId(habitId: String, date: String): String = "${habitId}_$date"
    }
}
