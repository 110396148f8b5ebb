/*
 * Stores the theme mode by its enum name under "theme". attach must run first: until then prefs()
 * is null, so load returns SYSTEM and save does nothing.
 */
package ui

import android.content.Context
import android.content.SharedPreferences

/** Simple SharedPreferences-backed storage for the chosen theme mode. */
object ThemePrefs {
    private var appContext: Context? = null

    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs() = appContext?.getSharedPreferences("todo_prefs", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored name also falls back to SYSTEM, because valueOf's exception
     * is caught.
     */
    fun load(): ThemeMode =
        prefs()?.getString("theme", null)?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.SYSTEM

    fun save(mode: ThemeMode) {
        prefs()?.edit()?.putString("theme", mode.name)?.apply()
    }
}
