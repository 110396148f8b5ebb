package dev.fenvotix.todo.pomodoro

/**
 * Pure phase/time machine for the focus timer. No clock, no database, no
 * platform — every transition takes an explicit `now`, so the whole lifecycle
 * is trivially testable. Persistence, timers and side effects live in
 * [PomodoroController]; this object only computes.
 */
object PomodoroTimer {
    const val WORK_DURATION_MS = 25 * 60 * 1000L
    const val BREAK_DURATION_MS = 5 * 60 * 1000L

    /** Effective focused time so far. */
    fun workElapsed(s: TimerState, now: Long): Long = when (s.phase) {
        // For example, startedAt 0, 60,000 ms paused and now 1,560,000 gives 1,500,000, which is
        // exactly 25 minutes.
        TimerPhase.WORKING -> now - s.startedAt - s.pausedAccumulated
        // Elapsed time is frozen at pausedAt while paused, whatever now is.
        TimerPhase.PAUSED -> s.pausedAt - s.startedAt - s.pausedAccumulated
        else -> 0
    }

    /**
     * Clamped at zero because now can pass the end of the work period before reconcile runs.
     */
    fun workRemaining(s: TimerState, now: Long): Long =
        (WORK_DURATION_MS - workElapsed(s, now)).coerceAtLeast(0)

    fun breakRemaining(s: TimerState, now: Long): Long =
        if (s.phase == TimerPhase.BREAK) (BREAK_DURATION_MS - (now - s.startedAt)).coerceAtLeast(0) else 0

    fun start(taskId: String, now: Long): TimerState =
        TimerState(TimerPhase.WORKING, taskId, now)

    fun pause(s: TimerState, now: Long): TimerState =
        if (s.phase != TimerPhase.WORKING) s else s.copy(phase = TimerPhase.PAUSED, pausedAt = now)

    /**
     * For example, pausedAt 10,000 and now 70,000 add 60,000 to pausedAccumulated.
     */
    fun resume(s: TimerState, now: Long): TimerState =
        if (s.phase != TimerPhase.PAUSED) s else s.copy(
            phase = TimerPhase.WORKING,
            pausedAccumulated = s.pausedAccumulated + (now - s.pausedAt),
            pausedAt = 0,
        )

    fun stop(): TimerState = TimerState.IDLE

    fun startBreak(s: TimerState, now: Long): TimerState =
        if (s.phase != TimerPhase.BREAK_SUGGESTED) s
        else TimerState(TimerPhase.BREAK, s.taskId, now)

    fun skipBreak(s: TimerState): TimerState =
        if (s.phase != TimerPhase.BREAK_SUGGESTED && s.phase != TimerPhase.BREAK) s
        else TimerState.IDLE

    /**
     * Advance the phase machine to [now]: self-completes finished work/break
     * regardless of whether the UI was alive. Called on every tick and once on
     * launch, which is what makes the timer survive a closed app.
     */
    fun reconcile(s: TimerState, now: Long): Transition = when (s.phase) {
        // PAUSED falls through unchanged, so a paused timer never completes, even across a
        // relaunch.
        TimerPhase.WORKING -> {
            val taskId = s.taskId
            if (taskId == null) {
                // WORKING without a task cannot record a session, so the timer is dropped to idle.
                Transition(TimerState.IDLE) // corrupted shape; fail safe
            } else if (workElapsed(s, now) >= WORK_DURATION_MS) {
                // The completion happened at the moment focus reached 25 min.
                val completedAt = s.startedAt + s.pausedAccumulated + WORK_DURATION_MS
                // The suggestion has no start time; the break clock only begins in startBreak.
                Transition(
                    TimerState(TimerPhase.BREAK_SUGGESTED, taskId),
                    listOf(PomodoroEffect.SessionCompleted(taskId, completedAt)),
                )
            } else Transition(s)
        }
        TimerPhase.BREAK ->
            if (now - s.startedAt >= BREAK_DURATION_MS) {
                // Leaving BREAK means BreakEnded is emitted once per break.
                Transition(TimerState.IDLE, listOf(PomodoroEffect.BreakEnded))
            } else Transition(s)
        else -> Transition(s)
    }
}
