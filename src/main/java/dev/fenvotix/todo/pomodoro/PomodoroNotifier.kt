package dev.fenvotix.todo.pomodoro

/** Seam for the two timer notifications. */
interface PomodoroNotifier {
    /** A 25-minute work period just finished — offer the 5-minute break. */
    fun workEnded(taskId: String)
    /** The 5-minute break just finished. */
    fun breakEnded()

    /**
     * This is the default when no notifier is given; both calls do nothing.
     */
    object NoOp : PomodoroNotifier {
        override fun workEnded(taskId: String) {}
        override fun breakEnded() {}
    }
}
