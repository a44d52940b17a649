/*
 * Moves an item's extras between the JS map, an Android Bundle and a kotlinx JsonObject. parseJson
 * turns the JS map into a Bundle and then into JSON, so extras can be serialized along with the
 * browse tree. jsonToBundle rebuilds a Bundle from that JSON, and attachToMetadataExtras nests the
 * Bundle under one key. Both conversions recurse over nested objects and lists, but the types that
 * come back are not always the same. For example, an Int 3 becomes JSON 3 and then Long 3.
 */
package com.norrivo.trackplayer.models

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Helpers for the per-item `extras` channel from JS to native. */
object MediaItemExtras {

    /**
     * Key under which the whole extras map is stored as a single value in metadata extras.
     */
    const val METADATA_KEY: String = "rntp.extras"

    /**
     * Converts an item's `extras` object into a [Bundle].
     * Returns null if no `extras` map was provided.
     */
    fun parseBundle(map: ReadableMap): Bundle? {
        if (!map.hasKey("extras")) return null
        val extrasMap = map.getMap("extras") ?: return null
        return Arguments.toBundle(extrasMap)
    }

    fun parseJson(map: ReadableMap): JsonObject? = parseBundle(map)?.let { bundleToJsonObject(it) }

    fun jsonToBundle(json: JsonObject): Bundle = jsonObjectToBundle(json)

    /**
     * Writes [payload] under [METADATA_KEY] on the provided metadata `Bundle`. No-op when null.
     */
    fun attachToMetadataExtras(metadataExtras: Bundle, payload: Bundle?) {
        if (payload == null) return
        metadataExtras.putBundle(METADATA_KEY, payload)
    }

    @Suppress("DEPRECATION")
    private fun bundleToJsonObject(bundle: Bundle): JsonObject = buildJsonObject {
        for (key in bundle.keySet()) {
            // Bundle.get is deprecated, hence the suppression. It returns the untyped value that
            // bundleValueToJson dispatches on.
            put(key, bundleValueToJson(bundle.get(key)))
        }
    }

    /**
     * Float is widened to Double. Unlisted types, such as primitive arrays, are kept only as their
     * toString text, so they come back as strings.
     */
    private fun bundleValueToJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Double -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value.toDouble())
        is String -> JsonPrimitive(value)
        is Bundle -> bundleToJsonObject(value)
        is ArrayList<*> -> JsonArray(value.map { bundleValueToJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    private fun jsonObjectToBundle(obj: JsonObject): Bundle {
        val bundle = Bundle()
        for ((key, value) in obj) {
            putJsonElement(bundle, key, value)
        }
        return bundle
    }

    private fun putJsonElement(bundle: Bundle, key: String, value: JsonElement) {
        // A JSON null is skipped, so the key stays absent and reads back as missing. Arrays go in
        // as a Serializable ArrayList, the list type that bundleValueToJson turns back into JSON.
        when (value) {
            JsonNull -> { /* skip nulls */ }
            is JsonObject -> bundle.putBundle(key, jsonObjectToBundle(value))
            is JsonArray -> bundle.putSerializable(
                key,
                ArrayList(value.map { jsonElementToValue(it) })
            )
            is JsonPrimitive -> when {
                // Order matters: strings stay strings, then booleans, then Long before Double, so
                // 3 stays Long 3 while 2.5 becomes Double 2.5.
                value.isString -> bundle.putString(key, value.content)
                value.booleanOrNull != null -> bundle.putBoolean(key, value.booleanOrNull!!)
                value.longOrNull != null -> bundle.putLong(key, value.longOrNull!!)
                value.doubleOrNull != null -> bundle.putDouble(key, value.doubleOrNull!!)
                value.intOrNull != null -> bundle.putInt(key, value.intOrNull!!)
                else -> bundle.putString(key, value.content)
            }
        }
    }

    /**
     * Converts array elements with the same precedence as putJsonElement. Nested arrays become
     * Lists and objects become Bundles inside the outer ArrayList.
     */
    private fun jsonElementToValue(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonObject -> jsonObjectToBundle(element)
        is JsonArray -> element.map { jsonElementToValue(it) }
        is JsonPrimitive if element.isString -> element.content
        is JsonPrimitive -> element.booleanOrNull
            ?: element.longOrNull
            ?: element.doubleOrNull
            ?: element.intOrNull
            ?: element.content
    }
}
