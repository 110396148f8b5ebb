package dev.fenvotix.todo.pomodoro

import dev.fenvotix.todo.data.PomodoroSessionRepository
import dev.fenvotix.todo.data.TaskRepository
import dev.fenvotix.todo.db.SelectTimerState
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.time.TimeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PomodoroController(
    private val db: TodoDb,
    private val sessions: PomodoroSessionRepository,
    private val tasks: TaskRepository,
    private val time: TimeProvider,
    private val scope: CoroutineScope,
    private val notifier: PomodoroNotifier = PomodoroNotifier.NoOp,
) {
    /**
     * Property initializers and init blocks run in declaration order, so the saved state is loaded
     * here before restoreOnLaunch reads it.
     */
    private val _state = MutableStateFlow(loadState())
    val state: StateFlow<TimerState> = _state

    init {
        // Apply anything that completed while the app was not running.
        restoreOnLaunch()
    }

    fun start(taskId: String, force: Boolean = false): StartResult {
        val task = tasks.get(taskId)
        if (task == null || task.isCompleted || task.deletedAt != null) return StartResult.Rejected
        // An active timer is replaced only when the caller passes force, for example after the
        // user confirms the reset.
        if (_state.value.isActive && !force) return StartResult.NeedsConfirmReset
        update(PomodoroTimer.start(taskId, time.nowMillis()))
        return StartResult.Started
    }

    fun pause() = update(PomodoroTimer.pause(_state.value, time.nowMillis()))
    fun resume() = update(PomodoroTimer.resume(_state.value, time.nowMillis()))
    fun stop() = update(PomodoroTimer.stop())
    fun skipBreak() = update(PomodoroTimer.skipBreak(_state.value))
    fun startBreak() = update(PomodoroTimer.startBreak(_state.value, time.nowMillis()))

    fun onTaskGone(taskId: String) {
        if (_state.value.run { isActive && taskId == this.taskId }) update(TimerState.IDLE)
    }

    /** Ticks once a second while the timer is active. */
    fun startTicking() {
        scope.launch {
            // collectLatest cancels the previous loop whenever the active flag flips, which is
            // what stops the endless while loop; distinctUntilChanged keeps other state changes
            // from restarting it and resetting the one-second cadence.
            _state.map { it.isActive }.distinctUntilChanged().collectLatest { active ->
                while (active) {
                    delay(1000)
                    tick()
                }
            }
        }
    }

    fun tick() {
        val now = time.nowMillis()
        val t = PomodoroTimer.reconcile(_state.value, now)
        t.effects.forEach(::applyEffect)
        var s = t.state
        // Work completion flows straight into being ready for a break; auto-start it.
        if (s.phase == TimerPhase.BREAK_SUGGESTED &&
            t.effects.any { it is PomodoroEffect.SessionCompleted }
        ) {
            // startBreak uses now rather than completedAt as the break's start, so the five-minute
            // break is counted from this tick.
            s = PomodoroTimer.startBreak(s, now)
        }
        if (s != _state.value || t.effects.isNotEmpty()) update(s)
    }

    private fun restoreOnLaunch() {
        val t = PomodoroTimer.reconcile(_state.value, time.nowMillis())
        t.effects.forEach(::applyEffect)
        // Unlike tick, this does not auto-start a break, so work that finished while the app was
        // closed is left in BREAK_SUGGESTED.
        if (t.state != _state.value || t.effects.isNotEmpty()) update(t.state)
    }

    private fun applyEffect(effect: PomodoroEffect) {
        when (effect) {
            is PomodoroEffect.SessionCompleted -> {
                sessions.create(effect.taskId, effect.completedAt)
                tasks.incrementCompletedPomodoros(effect.taskId)
                notifier.workEnded(effect.taskId)
            }
            PomodoroEffect.BreakEnded -> notifier.breakEnded()
        }
    }

    private fun update(s: TimerState) {
        // Saving comes before publishing, so if the save throws, the flow keeps its old value.
        persist(s)
        _state.value = s
    }

    private fun persist(s: TimerState) {
        if (s.phase == TimerPhase.IDLE) {
            // IDLE is stored as no row at all; loadState turns a missing row back into IDLE.
            db.todoQueries.clearTimerState()
        } else {
            db.todoQueries.saveTimerState(
                s.phase.name, s.taskId, s.startedAt, s.pausedAccumulated, s.pausedAt,
            )
        }
    }

    private fun loadState(): TimerState {
        val row: SelectTimerState = db.todoQueries.selectTimerState().executeAsOneOrNull()
            ?: return TimerState.IDLE
        return TimerState(
            phase = TimerPhase.valueOf(row.phase),
            taskId = row.taskId,
            startedAt = row.startedAt,
            pausedAccumulated = row.pausedAccumulated,
            pausedAt = row.pausedAt,
        )
    }
}
