/*
 * Declares the database entry point: a transacter exposing the query class, with its schema and a
 * driver-based factory reached through the companion.
 */
package dev.fenvotix.todo.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.fenvotix.todo.db.shared.newInstance
import dev.fenvotix.todo.db.shared.schema
import kotlin.Unit

public interface TodoDb : Transacter {
  public val todoQueries: TodoQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = TodoDb::class.schema

    public operator fun invoke(driver: SqlDriver): TodoDb = TodoDb::class.newInstance(driver)
  }
}
