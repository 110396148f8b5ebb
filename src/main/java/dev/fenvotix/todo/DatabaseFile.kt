package dev.fenvotix.todo

/** File name of the local database. */
const val LOCAL_DB_FILE = "todo.db"
