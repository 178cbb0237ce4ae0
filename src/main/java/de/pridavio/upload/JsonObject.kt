/*
 * Wraps a JSON response as plain Kotlin maps, with typed accessors that reject malformed fields.
 * parse converts org.json objects recursively into maps, lists and scalars. Each accessor then
 * reads one key and throws a transient INVALID_SERVER_RESPONSE exception when the value is missing
 * or has the wrong type; optionalString is the one that returns null instead.
 */
package de.pridavio.upload

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

internal class JsonObject(private val values: Map<String, Any?>) {
    fun nonNegativeInt(name: String): Int {
        val number = values[name] as? Number ?: throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true)
        val value = number.toDouble()
        // Accepts only finite whole numbers from 0 to Int.MAX_VALUE, so 3.0 yields 3 while 3.5, -1
        // and NaN are rejected.
        if (!value.isFinite() || value < 0 || value > Int.MAX_VALUE || value != floor(value)) throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true)
        return value.toInt()
    }
    fun string(name: String): String = values[name] as? String ?: throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true)
    fun optionalString(name: String): String? = values[name] as? String
    /**
     * Every list element must itself be an object; one non-object element fails the whole list.
     */
    fun objects(name: String): List<JsonObject> = (values[name] as? List<*>)?.map { item -> JsonObject(item as? Map<String, Any?> ?: throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true)) } ?: throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true)
    fun stringMap(name: String): Map<String, String> = (values[name] as? Map<String, Any?> ?: throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true)).mapValues { item -> item.value as? String ?: throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true) }

    companion object {
        /**
         * Reads a response body into plain maps, lists, numbers and strings; text that is not a
         * JSON object is a malformed response.
         */
        @Suppress("UNCHECKED_CAST")
        fun parse(text: String): JsonObject = JsonObject(
            runCatching { plain(JSONObject(text)) as Map<String, Any?> }
                .getOrElse { throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true, cause = it) }
        )

        private fun plain(value: Any?): Any? = when (value) {
            // JSON null becomes Kotlin null, so callers never see the org.json sentinel.
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            else -> value
        }
    }
}
