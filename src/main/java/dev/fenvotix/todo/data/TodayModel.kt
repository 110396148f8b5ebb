package dev.fenvotix.todo.data

import dev.fenvotix.todo.model.DayCounts
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.PlanTarget
import dev.fenvotix.todo.model.Pomodoro
import dev.fenvotix.todo.model.Task
import dev.fenvotix.todo.time.TimeProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest

/**
 * Platformdan bağımsız "Today" görünüm modeli.
 */
class TodayModel(
    private val tasks: TaskRepository,
    private val dayOrders: DayOrderRepository,
    private val time: TimeProvider,
    private val dayPollMillis: Long = 60_000,
) {
    /** Bugünün günü. */
    val date: String get() = time.todayStr()

    /** Bugünün gününü yayınlayan akış; gün değişince bağlı akışlar yeniden kurulur. */
    private fun days(): Flow<String> = time.dayFlow(dayPollMillis)

    /** Gün değişimlerini yayınlar. */
    fun dateFlow(): Flow<String> = days()

    /** Bugünün etkin görevleri, kayıtlı gün sırasına göre. */
    fun queue(): Flow<List<Task>> =
        days().flatMapLatest { d -> combine(tasks.activeOnDate(d), dayOrders.order(d)) { list, order -> orderTasks(list, order) } }

    /** Birleşik bugünün listesi = gecikmiş + bugünün listesi, gün sırasına göre. */
    fun todayList(): Flow<List<Task>> =
        days().flatMapLatest { d ->
            combine(tasks.activeOnDate(d), tasks.overdueOn(d), dayOrders.order(d)) { today, overdue, order -> orderTasks(overdue + today, order) }
        }

    /** Bugün itibarıyla gecikmiş görevler. */
    fun overdue(): Flow<List<Task>> = days().flatMapLatest { d -> tasks.overdueOn(d) }

    /** Günün tahmini toplamı = kuyruk + gecikmiş. */
    fun dayEstimate(): Flow<Int> = combine(queue(), overdue()) { q, o ->
        Pomodoro.sumEstimates(q) + Pomodoro.sumEstimates(o)
    }

    /** Bugün tamamlanan görevler. */
    fun completed(): Flow<List<Task>> = days().flatMapLatest { d -> tasks.completedOn(d) }

    /** Bugünün sayaçlarının anlık görüntüsü. */
    fun currentCounts(): DayCounts {
        // The date is read once so all three counts refer to the same day, even if midnight passes
        // between the repository calls.
        val d = time.todayStr()
        // This is a one-time snapshot: unlike the flows above, it is not recomputed when the day
        // changes.
        return DayCounts(
            newToday = tasks.countActiveOn(d),
            carriedOver = tasks.countOverdue(d),
            doneToday = tasks.countCompletedOn(d),
        )
    }

    /** Son rapor başlangıcından düne kadar tamamlanan görevler. */
    fun completedYesterday(): Flow<List<Task>> =
        days().flatMapLatest { _ ->
            tasks.completedBetween(time.lastReportStartStr(), time.yesterdayStr())
        }

    /**
     * The inbox is not tied to a date, so unlike the other lists it is not rebuilt through the day
     * flow.
     */
    fun inbox(): Flow<List<Task>> = tasks.inbox()

    /** Bugüne başlıklı yeni görev ekler ve id'sini döndürür. */
    fun add(title: String): String = tasks.createOnToday(title)

    /** Bugünün görev id sırasını kaydeder. */
    fun reorder(ids: List<String>) = dayOrders.setOrder(time.todayStr(), ids)

    /**
     * These mutators take a task id and pass it straight to the repository, with no check against
     * today's date or order.
     */
    fun setCompleted(id: String, completed: Boolean) = tasks.setCompleted(id, completed)

    fun schedule(id: String, target: PlanTarget) = tasks.schedule(id, target)

    fun setSection(id: String, section: DaySection) = tasks.setSection(id, section)

    fun delete(id: String) = tasks.delete(id)
}
