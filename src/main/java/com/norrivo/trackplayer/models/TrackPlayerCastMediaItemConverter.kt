/*
 * Carries track-player fields between a MediaItem and a Cast queue item, layered on top of the
 * default Cast conversion. Outbound, toMediaQueueItem takes the delegate's queue item, writes
 * artist, album, artwork, duration, live flag and nested extras into a copy of its customData, and
 * rebuilds the MediaInfo around that copy. Inbound, toMediaItem takes the delegate's MediaItem and
 * fills only gaps from the same namespace. The companion's bundleToJson and jsonToBundle recurse
 * through nested bundles and lists so extras survive both directions. The only state is the
 * delegate, which both directions use.
 */
package com.norrivo.trackplayer.models

import android.net.Uri
import android.os.Bundle

import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Converts [MediaItem] to Cast's [MediaQueueItem] and back while preserving
 * react-native-track-player metadata.
 *
 * The conversion itself is left to [DefaultMediaItemConverter]. This class only
 * adds an `rntp` namespace inside [MediaInfo.customData] on outbound and reads
 * the same namespace back inbound. The `contentId` produced by the default
 * converter is never changed.
 *
 * # `customData.rntp` wire schema
 *
 * - `artist` (string, optional). Mirrors [MediaMetadata.artist].
 * - `albumTitle` (string, optional). Mirrors [MediaMetadata.albumTitle].
 * - `artworkUrl` (string, optional). Mirrors [MediaMetadata.artworkUri].
 * - `duration` (number, optional). Mirrors `metadataExtras["duration"]`.
 * - `isLive` (boolean, optional). Mirrors `metadataExtras["isLive"]`.
 * - `extras` (object, optional). Mirrors `metadataExtras["rntp.extras"]`.
 *   Bundle leaves are serialized as JSON types where possible.
 *
 * All keys are optional; the namespace is omitted when none of them is present.
 */
class TrackPlayerCastMediaItemConverter : MediaItemConverter {
    private val delegate = DefaultMediaItemConverter()

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        val base = delegate.toMediaQueueItem(mediaItem)
        // Without a MediaInfo there is nowhere to attach customData, so the delegate's item is
        // returned unchanged.
        val origMediaInfo = base.media ?: return base
        // The toString and parse round trip produces a new JSONObject, so adding the namespace
        // does not touch the delegate's MediaInfo.
        val customData = copyCustomData(origMediaInfo.customData)
        // When no field was encoded the delegate's item is returned as is, so tracks without extra
        // metadata get exactly the default output.
        if (!encodeRntpPayload(mediaItem, customData)) return base

        // MediaInfo.Builder needs a content id; checkNotNull throws IllegalStateException if the
        // delegate left it null.
        val contentId = checkNotNull(origMediaInfo.contentId) { "Cast MediaInfo must have a contentId" }
        // Stream type and Cast metadata are copied from the delegate's MediaInfo, and only
        // customData is swapped for the augmented copy.
        val mediaInfoBuilder =
            MediaInfo
                .Builder(contentId)
                .setStreamType(origMediaInfo.streamType)
                .setMetadata(origMediaInfo.metadata)
                .setCustomData(customData)
        // Content type and URL are nullable, so they are set only when the delegate supplied them.
        origMediaInfo.contentType?.let { mediaInfoBuilder.setContentType(it) }
        origMediaInfo.contentUrl?.let { mediaInfoBuilder.setContentUrl(it) }
        return MediaQueueItem
            .Builder(mediaInfoBuilder.build())
            .build()
    }

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        val item = delegate.toMediaItem(mediaQueueItem)
        // A missing MediaInfo, missing customData, or an rntp value that is not a JSON object all
        // leave the delegate's item unchanged.
        val rntp = mediaQueueItem.media?.customData?.optJSONObject(KEY_RNTP) ?: return item
        return decodeRntpPayload(item, rntp)
    }

    private fun encodeRntpPayload(
        mediaItem: MediaItem,
        customData: JSONObject,
    ): Boolean {
        val mm = mediaItem.mediaMetadata
        val rntp = JSONObject()
        try {
            // CharSequence values are stored through toString, so any text styling is dropped;
            // artwork is stored as the URI's string form.
            mm.artist?.let { rntp.put(KEY_ARTIST, it.toString()) }
            mm.albumTitle?.let { rntp.put(KEY_ALBUM_TITLE, it.toString()) }
            mm.artworkUri?.let { rntp.put(KEY_ARTWORK_URL, it.toString()) }

            mm.extras?.let { extras ->
                if (extras.containsKey("duration")) {
                    rntp.put(KEY_DURATION, extras.getDouble("duration"))
                }
                if (extras.containsKey("isLive")) {
                    rntp.put(KEY_IS_LIVE, extras.getBoolean("isLive"))
                }
                // The nested bundle under MediaItemExtras.METADATA_KEY is converted recursively by
                // bundleToJson.
                extras
                    .getBundle(MediaItemExtras.METADATA_KEY)
                    ?.let { rntp.put(KEY_EXTRAS, bundleToJson(it)) }
            }

            // Returning false leaves customData untouched, which lets the caller skip the rebuild.
            if (rntp.length() == 0) return false
            customData.put(KEY_RNTP, rntp)
            return true
        } catch (e: JSONException) {
            // JSONObject.put rejects NaN and infinite doubles, so a duration of NaN ends here as
            // an unchecked exception.
            throw RuntimeException(e)
        }
    }

    // Only fills in values that the default converter left empty.
    private fun decodeRntpPayload(
        item: MediaItem,
        rntp: JSONObject,
    ): MediaItem {
        val currentMetadata = item.mediaMetadata
        val metadataBuilder = currentMetadata.buildUpon()

        // Values from the delegate win; an empty artist or album string counts as missing and is
        // replaced, while artwork is replaced only when null.
        if (currentMetadata.artist.isNullOrEmpty() && rntp.has(KEY_ARTIST)) {
            metadataBuilder.setArtist(rntp.getString(KEY_ARTIST))
        }
        if (currentMetadata.albumTitle.isNullOrEmpty() && rntp.has(KEY_ALBUM_TITLE)) {
            metadataBuilder.setAlbumTitle(rntp.getString(KEY_ALBUM_TITLE))
        }
        if (currentMetadata.artworkUri == null && rntp.has(KEY_ARTWORK_URL)) {
            metadataBuilder.setArtworkUri(Uri.parse(rntp.getString(KEY_ARTWORK_URL)))
        }

        // Works on a copy so the delegate's extras bundle is not modified in place.
        val baseExtras = item.mediaMetadata.extras?.let { Bundle(it) } ?: Bundle()
        if (rntp.has(KEY_DURATION) && !baseExtras.containsKey("duration")) {
            baseExtras.putDouble("duration", rntp.getDouble(KEY_DURATION))
        }
        if (rntp.has(KEY_IS_LIVE) && !baseExtras.containsKey("isLive")) {
            baseExtras.putBoolean("isLive", rntp.getBoolean(KEY_IS_LIVE))
        }
        // The nested extras are decoded only when the item has no bundle under that key yet.
        if (rntp.has(KEY_EXTRAS) && !baseExtras.containsKey(MediaItemExtras.METADATA_KEY)) {
            val extrasJson = rntp.getJSONObject(KEY_EXTRAS)
            MediaItemExtras.attachToMetadataExtras(baseExtras, jsonToBundle(extrasJson))
        }
        // Extras are always set, so the result carries a bundle, possibly empty, even when the
        // delegate's item had none.
        metadataBuilder.setExtras(baseExtras)

        return item.buildUpon().setMediaMetadata(metadataBuilder.build()).build()
    }

    private fun copyCustomData(customData: JSONObject?): JSONObject =
        if (customData == null) JSONObject() else JSONObject(customData.toString())

    private companion object {
        const val KEY_RNTP = "rntp"
        const val KEY_ARTIST = "artist"
        const val KEY_ALBUM_TITLE = "albumTitle"
        const val KEY_ARTWORK_URL = "artworkUrl"
        const val KEY_DURATION = "duration"
        const val KEY_IS_LIVE = "isLive"
        const val KEY_EXTRAS = "extras"

        // Null values are skipped, so their keys are absent from the JSON. Float is widened to
        // Double, and any unlisted type is stored as its toString text, which comes back inbound
        // as a String.
        fun bundleToJson(bundle: Bundle): JSONObject {
            val json = JSONObject()
            for (key in bundle.keySet()) {
                val value = bundle.get(key) ?: continue
                when (value) {
                    is Boolean -> json.put(key, value)
                    is Int -> json.put(key, value)
                    is Long -> json.put(key, value)
                    is Double -> json.put(key, value)
                    is Float -> json.put(key, value.toDouble())
                    is String -> json.put(key, value)
                    is Bundle -> json.put(key, bundleToJson(value))
                    is ArrayList<*> -> json.put(key, JSONArray(value.map { listValueToJson(it) }))
                    else -> json.put(key, value.toString())
                }
            }
            return json
        }

        // Null list elements become JSONObject.NULL rather than being dropped, so list positions
        // are kept.
        private fun listValueToJson(value: Any?): Any =
            when (value) {
                null -> JSONObject.NULL
                is Boolean, is Int, is Long, is Double -> value
                is Float -> value.toDouble()
                is String -> value
                is Bundle -> bundleToJson(value)
                is ArrayList<*> -> JSONArray(value.map { listValueToJson(it) })
                else -> value.toString()
            }

        // Numbers come back as whatever type org.json produced, so a Long written outbound can
        // return as an Int when it fits, and a Float returns as a Double.
        fun jsonToBundle(json: JSONObject): Bundle {
            val bundle = Bundle()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.get(key)
                // JSON nulls are skipped, matching bundleToJson, which never writes null leaves.
                if (value == JSONObject.NULL) continue
                when (value) {
                    is Boolean -> bundle.putBoolean(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is String -> bundle.putString(key, value)
                    is JSONObject -> bundle.putBundle(key, jsonToBundle(value))
                    is JSONArray -> {
                        val list = ArrayList<Any?>()
                        for (i in 0 until value.length()) {
                            list.add(jsonArrayValueToKotlin(value.get(i)))
                        }
                        // Lists are stored as a serializable ArrayList, the same type bundleToJson
                        // recognises, so they can round-trip again.
                        bundle.putSerializable(key, list)
                    }
                }
            }
            return bundle
        }

        private fun jsonArrayValueToKotlin(value: Any?): Any? =
            when (value) {
                // Both Kotlin null and JSONObject.NULL map to null so the positions in the list
                // match the JSON array.
                null, JSONObject.NULL -> null
                is Boolean, is Int, is Long, is Double, is String -> value
                is JSONObject -> jsonToBundle(value)
                is JSONArray -> {
                    val list = ArrayList<Any?>()
                    for (i in 0 until value.length()) {
                        list.add(jsonArrayValueToKotlin(value.get(i)))
                    }
                    list
                }
                else -> value.toString()
            }
    }
}
