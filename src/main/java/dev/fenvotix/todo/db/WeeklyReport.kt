/*
 * Holds one weekly report as an immutable value, where only summary and deletedAt may be null.
 */
package dev.fenvotix.todo.db

public data class WeeklyReport(
  public val id: String,
  public val cycleId: String,
  public val weekNumber: Long,
  public val summary: String?,
  public val createdAt: Long,
  public val updatedAt: Long,
  public val deletedAt: Long?,
)
