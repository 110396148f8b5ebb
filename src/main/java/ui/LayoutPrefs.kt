/*
 * Persists the sidebar width and the evening section's collapsed flag in private shared
 * preferences. Until attach supplies a context, loads return the defaults and saves are dropped.
 * Only the application context is kept.
 */
package ui

import android.content.Context

private const val SIDEBAR_WIDTH_KEY = "sidebarWidth"

const val SIDEBAR_WIDTH_DEFAULT = 240f

const val SIDEBAR_WIDTH_MIN = 180f

const val SIDEBAR_WIDTH_MAX = 420f

private const val EVENING_COLLAPSED_KEY = "eveningCollapsed"

private const val PREFERENCES_NAME = "todo_prefs"

object LayoutPrefs {
    private var appContext: Context? = null

    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    private val prefs get() = appContext?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun loadSidebarWidth(): Float = prefs?.getFloat(SIDEBAR_WIDTH_KEY, SIDEBAR_WIDTH_DEFAULT) ?: SIDEBAR_WIDTH_DEFAULT

    fun saveSidebarWidth(width: Float) {
        // apply writes to disk asynchronously, but a load right after it already sees the new
        // value in memory.
        prefs?.edit()?.putFloat(SIDEBAR_WIDTH_KEY, width)?.apply()
    }

    fun loadEveningCollapsed(): Boolean = prefs?.getBoolean(EVENING_COLLAPSED_KEY, false) ?: false

    fun saveEveningCollapsed(collapsed: Boolean) {
        prefs?.edit()?.putBoolean(EVENING_COLLAPSED_KEY, collapsed)?.apply()
    }
}
