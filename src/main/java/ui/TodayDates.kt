package ui

/** Date strings for today and tomorrow. */
data class TodayDates(val today: String, val tomorrow: String)
