package dev.fenvotix.todo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dev.fenvotix.todo.model.DaySummary

/** Fires on the daily summary alarms: builds the text with [DaySummary] from today's counts
 * and posts the notification. */
class DailySummaryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without the kind extra are ignored and post nothing.
        val kind = intent.getStringExtra(SummaryNotifications.EXTRA_KIND) ?: return
        val counts = TodoApp.from(context).services.today.currentCounts()
        // Any kind other than KIND_MORNING, including unknown values, gets the evening text.
        val text = if (kind == SummaryNotifications.KIND_MORNING) {
            DaySummary.morning(counts)
        } else {
            DaySummary.evening(counts)
        }
        SummaryNotifications.show(context, kind, text)
    }
}
