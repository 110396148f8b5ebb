package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.model.PlanTarget
import dev.fenvotix.todo.model.Task

@Composable
private fun ReorderableQueue(
    tasks: List<Task>,
    dark: Boolean,
    onReorder: (List<String>) -> Unit,
    onToggle: (String, Boolean) -> Unit,
    onPlan: (String, PlanTarget?) -> Unit,
    onDelete: (String) -> Unit
) {
    // Local copy of the order, so a drag can reorder rows at once without waiting for the caller
    // to send a new task list.
    val items = remember { mutableStateListOf<Task>() }
    val draggingId = remember { mutableStateOf<String?>(null) }
    val accum = remember { mutableStateOf(0f) }
    val d = LocalDensity.current
    val rowPx = with(d) { ROW_HEIGHT.toPx() }

    // Keep the local order while a drag is in progress.
    LaunchedEffect(tasks) {
        // A task list that arrives mid-drag is dropped here, and the rows only resync when tasks
        // next changes.
        if (draggingId.value == null) {
            items.clear()
            items.addAll(tasks)
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        items.forEach { task ->
            key(task.id) {
                // Keying by id keeps each row's composition and pointer handler with the task when
                // it moves, so the gesture survives its own swaps.
                val isDragging = task.id == draggingId.value
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ROW_HEIGHT)
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer { translationY = if (isDragging) accum.value else 0f }
                        .background(if (isDragging) MaterialTheme.colors.onSurface.copy(alpha = 0.10f) else Color.Transparent),
                    contentAlignment = Alignment.CenterStart
                ) {
                    TaskRow(
                        task = task,
                        dark = dark,
                        modifier = Modifier.fillMaxWidth(),
                        onToggle = { onToggle(task.id, it) },
                        onPlan = { onPlan(task.id, it) },
                        onDelete = { onDelete(task.id) },
                        content = {
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .width(36.dp)
                                    .pointerInput(task.id) {
                                        detectDragGestures(
                                            onDragStart = { draggingId.value = task.id; accum.value = 0f },
                                            onDrag = { change, drag ->
                                                change.consume()
                                                accum.value += drag.y
                                                var current = items.indexOfFirst { t -> t.id == (draggingId.value ?: return@detectDragGestures) }
                                                if (current < 0) return@detectDragGestures
                                                while (accum.value > rowPx && current < items.size - 1) {
                                                    accum.value -= rowPx
                                                    swap(items, current, current + 1)
                                                    current++
                                                }
                                                while (accum.value < -rowPx && current > 0) {
                                                    accum.value += rowPx
                                                    swap(items, current, current - 1)
                                                    current--
                                                }
                                            },
                                            onDragEnd = {
                                                draggingId.value = null
                                                accum.value = 0f
                                                onReorder(items.map { t -> t.id })
                                            },
                                            onDragCancel = { draggingId.value = null; accum.value = 0f }
                                        )
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text("\u2261", style = MaterialTheme.typography.h6)
                            }
                        }
                    )
                }
                Divider()
            }
        }
    }
}

private val ROW_HEIGHT = 56.dp

/**
 * Both indices must be in range.
 */
private fun swap(list: MutableList<Task>, a: Int, b: Int) {
    val t = list[a]; list[a] = list[b]; list[b] = t
}
