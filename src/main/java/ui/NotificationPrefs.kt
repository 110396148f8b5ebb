/*
 * Stores the morning and evening summary switches and times in one private SharedPreferences file,
 * and reads and writes them as a single NotificationSettings. attach must receive a Context first.
 * Until then reads return defaults and writes are dropped.
 */
package ui

import android.content.Context

/** Daily summary settings; times are minutes of the day. */
data class NotificationSettings(
    val morningEnabled: Boolean,
    val morningMinutes: Int,
    val eveningEnabled: Boolean,
    val eveningMinutes: Int,
)

private const val PREFERENCES_NAME = "todo_prefs"

/** SharedPreferences-backed storage for the daily summary settings. */
object NotificationPrefs {
    /**
     * Until attach runs, load returns the defaults and save does nothing.
     */
    private var appContext: Context? = null

    /**
     * 8 * 60 = 480 is 08:00 and 21 * 60 = 1260 is 21:00, and both summaries start disabled. The
     * same values fill any key not yet stored.
     */
    private val defaults = NotificationSettings(
        morningEnabled = false,
        morningMinutes = 8 * 60,
        eveningEnabled = false,
        eveningMinutes = 21 * 60,
    )

    fun attach(context: Context) {
        // Only the application context is kept, so this singleton does not hold on to an Activity.
        appContext = context.applicationContext
    }

    /**
     * Looked up on each access, and null before attach.
     */
    private val prefs get() = appContext?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): NotificationSettings {
        // Every key falls back to its default on its own, so a partly written file still yields
        // complete settings.
        val p = prefs ?: return defaults
        return NotificationSettings(
            morningEnabled = p.getBoolean("summaryMorningEnabled", defaults.morningEnabled),
            morningMinutes = p.getInt("summaryMorningMinutes", defaults.morningMinutes),
            eveningEnabled = p.getBoolean("summaryEveningEnabled", defaults.eveningEnabled),
            eveningMinutes = p.getInt("summaryEveningMinutes", defaults.eveningMinutes),
        )
    }

    fun save(settings: NotificationSettings) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // later load sees the new settings.
        prefs?.edit()
            ?.putBoolean("summaryMorningEnabled", settings.morningEnabled)
            ?.putInt("summaryMorningMinutes", settings.morningMinutes)
            ?.putBoolean("summaryEveningEnabled", settings.eveningEnabled)
            ?.putInt("summaryEveningMinutes", settings.eveningMinutes)
            ?.apply()
    }
}
