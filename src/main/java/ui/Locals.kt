/*
 * Declares static composition locals that pass project and checklist lookups, today's dates, and
 * timer, estimate and section callbacks down the UI tree. Without a provider, readers get empty
 * maps, a TodayDates built from two empty strings, or callbacks that do nothing.
 */
package ui

import androidx.compose.runtime.staticCompositionLocalOf
import dev.fenvotix.todo.model.ChecklistProgress
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.Project

val LocalProjects = staticCompositionLocalOf<Map<String, Project>> { emptyMap() }

val LocalChecklistProgress = staticCompositionLocalOf<Map<String, ChecklistProgress>> { emptyMap() }

val LocalToday = staticCompositionLocalOf { TodayDates("", "") }

val LocalStartTimer = staticCompositionLocalOf<(String) -> Unit> { {} }

val LocalSetEstimate = staticCompositionLocalOf<(String, Int?) -> Unit> { { _, _ -> } }

val LocalSetSection = staticCompositionLocalOf<(String, DaySection) -> Unit> { { _, _ -> } }
