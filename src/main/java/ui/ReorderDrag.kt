/*
 * Reorders the task list live while one row is dragged vertically. Drag start records the row in
 * draggingId and zeroes accum. Each move shifts the row one slot per rowPx of accumulated travel.
 * Drag end reports the new id order through onReorder, while cancel only resets state and leaves
 * items as already moved.
 */
package ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.fenvotix.todo.model.Task

/** Drag-to-reorder gesture for a single row. */
internal suspend fun PointerInputScope.reorderDrag(
    task: Task,
    draggingId: MutableState<String?>,
    accum: MutableState<Float>,
    onReorder: (List<String>) -> Unit,
    items: SnapshotStateList<Task>,
    rowPx: Float,
) = detectDragGestures(
    onDragStart = { draggingId.value = task.id; accum.value = 0f },
    onDragEnd = { onReorder(items.map { it.id }); draggingId.value = null; accum.value = 0f },
    onDragCancel = { draggingId.value = null; accum.value = 0f },
    onDrag = { change, amount ->
        change.consume()
        accum.value += amount.y
        val cur = items.indexOfFirst { it.id == draggingId.value }
        if (cur >= 0) {
            // Each step moves the row one slot and subtracts one row height from accum, keeping
            // the rest: with rowPx 100 and accum 250 at index 1 of five items, the row ends at
            // index 3 with 50 left.
            var i = cur
            while (accum.value > rowPx && i < items.lastIndex) {
                items.add(i + 1, items.removeAt(i)); i++; accum.value -= rowPx
            }
            // Upward mirror of the loop above; at either end of the list the loop stops and accum
            // keeps its excess.
            while (accum.value < -rowPx && i > 0) {
                items.add(i - 1, items.removeAt(i)); i--; accum.value += rowPx
            }
        }
    },
)
