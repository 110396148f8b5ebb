/*
 * Immutable project record holding status, color and timestamps.
 */
package dev.fenvotix.todo.model

/**
 * Status defaults to ACTIVE, and deletedAt defaults to null.
 */
data class Project(
    val id: String,
    val title: String,
    val description: String? = null,
    val color: TodoColor? = null,
    val status: ProjectStatus = ProjectStatus.ACTIVE,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
)
