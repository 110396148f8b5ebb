/*
 * Keeps a shared TodayDates state current by re-reading today's and tomorrow's date strings every
 * minute.
 */
package unnamed

import androidx.compose.runtime.MutableState
import dev.fenvotix.todo.AppServices
import kotlinx.coroutines.delay
import ui.TodayDates

// 每分钟检查一次日期，跨天时更新
internal suspend fun refreshTodayDates(services: AppServices, todayDates: MutableState<TodayDates>) {
    // Runs until the calling coroutine is cancelled at delay; writing only on change avoids
    // needless recompositions.
    while (true) {
        val fresh = TodayDates(services.time.todayStr(), services.time.tomorrowStr())
        if (fresh != todayDates.value) todayDates.value = fresh
        delay(60_000)
    }
}
