@file:JvmName("TodoDbImplKt")

package dev.fenvotix.todo.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.fenvotix.todo.db.TodoDb
import kotlin.reflect.KClass

internal val KClass<TodoDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = TodoDbImpl.Schema

internal fun KClass<TodoDb>.newInstance(driver: SqlDriver): TodoDb = TodoDbImpl(driver)
