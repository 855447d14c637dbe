/*
 * Replaces values whose keys name credentials in maps and JSON objects, building new containers
 * instead of editing the source. isSecretKey trims and lowercases a key with the root locale
 * before checking it against a fixed set. The redact functions recurse into nested maps, JSON
 * objects and JSON arrays, putting REDACTED in place of matching values while keeping every key.
 * Map results keep the source's iteration order through LinkedHashMap.
 */
package kr.co.sydavo.oriscene.fieldcapture

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CredentialRedactor {
    const val REDACTED: String = "***"

    private val SECRET_KEYS: Set<String> = setOf(
        "password",
        "passwd",
        "secret",
        "token",
        "accesstoken",
        "refreshtoken",
        "authorization",
        "auth",
        "apikey",
    )

    /**
     * Only exact matches count: " Password " matches, but "userPassword" does not.
     */
    fun isSecretKey(key: String): Boolean = key.trim().lowercase(Locale.ROOT) in SECRET_KEYS

    fun redactMap(source: Map<String, Any?>): Map<String, Any?> {
        val redacted = LinkedHashMap<String, Any?>(source.size)
        for ((key, value) in source) {
            redacted[key] = when {
                isSecretKey(key) -> REDACTED
                // Nested maps are redacted recursively, while lists and other values inside a map
                // pass through unchanged.
                value is Map<*, *> -> redactMap(value as Map<String, Any?>)
                else -> value
            }
        }
        return redacted
    }

    fun redactStringValue(key: String, value: String?): String? {
        if (value == null) {
            return null
        }
        // A null value stays null even under a secret key.
        return if (isSecretKey(key)) REDACTED else value
    }

    @Throws(JSONException::class)
    fun redactJsonObject(source: JSONObject): JSONObject {
        val redacted = JSONObject()
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // opt returns the raw value, so JSONObject.NULL and primitives are copied as they are
            // unless the key is secret.
            val value = source.opt(key)
            redacted.put(
                key,
                when {
                    isSecretKey(key) -> REDACTED
                    value is JSONObject -> redactJsonObject(value)
                    value is JSONArray -> redactJsonArray(value)
                    else -> value
                },
            )
        }
        return redacted
    }

    @Throws(JSONException::class)
    private fun redactJsonArray(source: JSONArray): JSONArray {
        val redacted = JSONArray()
        for (index in 0 until source.length()) {
            val value = source.opt(index)
            redacted.put(
                when (value) {
                    is JSONObject -> redactJsonObject(value)
                    is JSONArray -> redactJsonArray(value)
                    else -> value
                },
            )
        }
        return redacted
    }
}
