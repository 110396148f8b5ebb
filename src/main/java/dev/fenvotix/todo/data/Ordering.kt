package dev.fenvotix.todo.data

import dev.fenvotix.todo.model.Task

/**
 * Orders [tasks] by the given manual [order] list (matching by task id), then appends any tasks
 * that aren't in [order] after, in their original order. Unknown ids in [order] are ignored.
 */
fun orderTasks(tasks: List<Task>, order: List<String>): List<Task> {
    // If ids repeat, the last task wins.
    val byId = tasks.associateBy { it.id }
    val ordered = mutableListOf<Task>()
    val seen = HashSet<String>()
    for (id in order) {
        val t = byId[id] ?: continue
        // A repeated id keeps only its first place.
        if (seen.add(id)) ordered += t
    }
    // Example: tasks [a,b,c] with order [c,x,a] gives [c,a,b].
    for (t in tasks) if (t.id !in seen) ordered += t
    return ordered
}
