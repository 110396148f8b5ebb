package ui

import androidx.compose.runtime.Composable
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.Task

// ─── Screen ──────────────────────────────────────────────────────────────────

private fun reorderWithin(
    services: AppServices,
    bySection: Map<DaySection, List<Task>>,
    section: DaySection,
    ids: List<String>,
) {
    // Reordering is confined to a section: rebuild the full order from
    // the untouched sections plus this section's new sequence.
    val merged = DaySection.entries.flatMap { if (it == section) ids else bySection[it].orEmpty().map { t -> t.id } }
    // Sections are joined in DaySection declaration order, and a section missing from the map adds
    // nothing. With sections A=[a1,a2] and B reordered to [b2,b1], the result is [a1,a2,b2,b1].
    services.today.reorder(merged)
}

/**
 * The other sections' order is taken from the bySection passed to this composition.
 */
@Composable
private fun sectionQueue(
    dark: Boolean,
    bySection: Map<DaySection, List<Task>>,
    services: AppServices,
    section: DaySection,
    list: List<Task>,
) = ReorderableQueue(
    list,
    dark,
    { reorderWithin(services, bySection, section, it) },
    { id, completed -> services.today.setCompleted(id, completed) },
    { id, target -> services.today.schedule(id, target) },
    { id -> services.today.delete(id) },
)
