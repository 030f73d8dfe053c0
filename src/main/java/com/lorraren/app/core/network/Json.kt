package com.lorraren.app.core.network

import java.time.OffsetDateTime
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Immutable read-only view over an org.json value (object, array, primitive or null).
 * Reads never throw: a missing key or a wrong type gives a null Json / null value.
 */
class Json private constructor(raw: Any?) {
    private val value: Any? = if (raw == JSONObject.NULL) null else raw

    operator fun get(key: String): Json = Json((value as? JSONObject)?.opt(key))

    val array: List<Json>
        get() = (value as? JSONArray)?.let { a -> List(a.length()) { Json(a.opt(it)) } } ?: emptyList()

    val exists: Boolean get() = value != null

    /** Text of a string, or of a number (ids may come as numbers). */
    val string: String?
        get() = when (value) {
            is String -> value
            is Number -> JSONObject.numberToString(value)
            else -> null
        }

    val stringValue: String get() = string ?: ""

    val nonEmpty: String? get() = string?.takeIf { it.isNotEmpty() }

    /** Numbers and numeric strings. */
    val double: Double?
        get() = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }

    val doubleValue: Double get() = double ?: 0.0

    val int: Int? get() = double?.toInt()

    val intValue: Int get() = int ?: 0

    val bool: Boolean get() = value == true || value == "true" || (value is Number && value.toInt() == 1)

    /** ISO-8601 date-time, with or without millis, zone 'Z' or an offset. */
    val date: Date?
        get() = string?.let { runCatching { Date.from(OffsetDateTime.parse(it).toInstant()) }.getOrNull() }

    /** A latitude or longitude sent as a number or a numeric string. */
    val coordinate: Double? get() = double

    override fun toString(): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    companion object {
        /** Bad or empty text gives a null Json. */
        fun parse(text: String): Json =
            try {
                val v = JSONTokener(text).nextValue()
                // The tokener reads unquoted words (e.g. an HTML page) as strings: not JSON.
                Json(if (v is String && !text.trimStart().startsWith('"')) null else v)
            } catch (_: JSONException) {
                Json(null)
            }

        /** Maps, lists, primitives and Json values, for request bodies; null map values write JSON null. */
        fun wrap(value: Any?): Json = Json(raw(value))

        private fun raw(v: Any?): Any? = when (v) {
            null -> JSONObject.NULL
            is Json -> v.value ?: JSONObject.NULL
            is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), raw(x)) } }
            is Iterable<*> -> JSONArray().apply { v.forEach { put(raw(it)) } }
            else -> v
        }
    }
}
