/*
 * Reads optional typed fields from a JsonObject and writes nullable values into a builder. A
 * missing key, a non-primitive value and an explicit JSON null are all treated as absent.
 */
package dev.fenvotix.todo.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Small JsonObject helpers.

fun JsonObjectBuilder.putOrNull(key: String, value: String?) {
    // Writes an explicit JSON null instead of leaving the key out, so the key is always present.
    if (value != null) put(key, value) else put(key, JsonNull)
}
fun JsonObjectBuilder.putOrNull(key: String, value: Long?) {
    if (value != null) put(key, value) else put(key, JsonNull)
}

/**
 * Returns null for arrays, objects and JsonNull, so each opt accessor yields null rather than
 * throwing on them.
 */
private fun JsonObject.primitive(key: String): JsonPrimitive? {
    val p = this[key] as? JsonPrimitive ?: return null
    return if (p is JsonNull) null else p
}

fun JsonObject.optString(key: String): String? = primitive(key)?.contentOrNull
fun JsonObject.optLong(key: String): Long? = primitive(key)?.longOrNull
/**
 * toInt narrows without a range check, so a value outside Int range wraps.
 */
fun JsonObject.optInt(key: String): Int? = optLong(key)?.toInt()
fun JsonObject.optDouble(key: String): Double? = primitive(key)?.doubleOrNull
fun JsonObject.optBool(key: String): Boolean? {
    val p = primitive(key) ?: return null
    // Accepts true/false or a number, where nonzero is true. For example, 2 gives true, while 0 or
    // "yes" gives false.
    return p.booleanOrNull ?: (p.longOrNull?.let { it != 0L } == true)
}
/**
 * Throws IllegalStateException naming the key when the field is absent, null or non-primitive.
 */
fun JsonObject.reqString(key: String): String = optString(key) ?: error("missing field '$key'")
