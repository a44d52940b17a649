package com.norrivo.trackplayer.models

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper

/**
 * url is the only required field; it is an empty string when the JavaScript map had no usable url.
 */
data class TrackPlayerMediaItem(
    val mediaId: String? = null,
    val url: String,
    val title: String? = null,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUrl: String? = null,
    val duration: Double? = null,
    val isLive: Boolean? = null,
    val mimeType: String? = null,
    val headers: Map<String, String>? = null,
    val extras: Bundle? = null,
) {

    fun asMediaItem(context: Context? = null): MediaItem {
        val resolvedUrl = if (context != null) resolveAssetUrl(context, url) else url
        val resolvedArtworkUrl = artworkUrl?.let {
            if (context != null) resolveAssetUrl(context, it) else it
        }
        val resolvedMediaId = mediaId ?: resolvedUrl

        // duration and isLive are written only when non-null, so fromMediaItem's containsKey
        // checks can tell a missing value apart from 0.0 or false.
        val metadataExtrasBundle = Bundle().apply {
            duration?.let { putDouble("duration", it) }
            isLive?.let { putBoolean("isLive", it) }
            extras?.let { MediaItemExtras.attachToMetadataExtras(this, it) }
        }

        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(albumTitle)
            .setArtworkUri(resolvedArtworkUrl?.let { Uri.parse(it) })
            .setExtras(metadataExtrasBundle)
            .build()

        // headers are preserved at the track level and also published through
        // the requestMetadata.extras bundle when present
        val requestMetaDataExtrasBundle = Bundle()
        headers?.let { trackHeaders ->
            val headersBundle = Bundle()
            trackHeaders.forEach { headersBundle.putString(it.key, it.value) }
            requestMetaDataExtrasBundle.putBundle("headers", headersBundle)
        }

        val resolvedUri = Uri.parse(resolvedUrl)
        val requestMetadata = MediaItem.RequestMetadata.Builder()
            .setExtras(requestMetaDataExtrasBundle)
            .apply {
                // Only http and https URIs become the request media URI; android.resource, file
                // and other schemes leave it unset.
                if (resolvedUri.scheme == "http" || resolvedUri.scheme == "https") {
                    setMediaUri(resolvedUri)
                }
            }
            .build()


        val mediaItem = MediaItem.Builder()
            .setUri(resolvedUrl)
            .setMediaId(resolvedMediaId)
            .setMediaMetadata(mediaMetadata)
            .setRequestMetadata(requestMetadata)
            .apply { mimeType?.let { setMimeType(it) } }
            .apply {
                // A live configuration is added only for an explicit true; null and false are both
                // treated as not live.
                if (isLive == true) {
                    setLiveConfiguration(MediaItem.LiveConfiguration.Builder().build())
                }
            }
            .build()

        // Store headers per URL so they can be looked up later
        headers?.let { MediaHeaders.set(resolvedUrl, it) }

        return mediaItem
    }

    /**
     * Null fields are omitted rather than written as null. mimeType and headers are never written,
     * so they are lost on a trip back through fromReadableMap.
     */
    fun toWritableMap(): WritableMap {
        val map = Arguments.createMap()
        // mediaId always falls back to url, so it is always present on serialized output
        map.putString("mediaId", mediaId ?: url)
        map.putString("url", url)
        title?.let { map.putString("title", it) }
        artist?.let { map.putString("artist", it) }
        albumTitle?.let { map.putString("albumTitle", it) }
        artworkUrl?.let { map.putString("artworkUrl", it) }
        duration?.let { map.putDouble("duration", it) }
        isLive?.let { map.putBoolean("isLive", it) }
        extras?.let { map.putMap("extras", Arguments.fromBundle(it)) }
        return map
    }

    /**
     * Holds the parsing and resolving helpers, which need no instance.
     */
    companion object {
        // Resolves an "asset://" URL to an Android local resource URI.
        //
        // Lookup order:
        //   1. res/drawable/  (e.g. track.mp3 placed in res/drawable/)
        //   2. res/raw/       (e.g. track.mp3 placed in res/raw/)
        //   3. ResourceDrawableIdHelper with the full filename
        //
        // Both use the same filename: "asset://track.mp3" → base name "track"
        // Filenames are lowercased and hyphens are replaced with underscores
        // to match Android resource naming rules.
        // Returns the original URL unchanged when no matching resource is found.
        fun resolveAssetUrl(context: Context, url: String): String {
            if (!url.startsWith("asset://")) return url
            val filename = url.removePrefix("asset://")
            if (filename.isEmpty()) return url

            val baseName = filename.substringBeforeLast('.')
                .lowercase()
                .replace("-", "_")

            val res = context.resources
            val pkg = context.packageName

            // getIdentifier returns 0 when nothing matches, so each non-zero test repeats the
            // lookup to get the id. The third step passes the unmodified filename, extension and
            // case included.
            val resourceId = when {
                res.getIdentifier(baseName, "drawable", pkg) != 0 -> {
                    res.getIdentifier(baseName, "drawable", pkg)
                }
                res.getIdentifier(baseName, "raw", pkg) != 0 -> {
                    res.getIdentifier(baseName, "raw", pkg)
                }
                ResourceDrawableIdHelper.getResourceDrawableId(context, filename) != 0 -> {
                    ResourceDrawableIdHelper.getResourceDrawableId(context, filename)
                }
                else -> return url
            }

            return Uri.Builder()
                .scheme("android.resource")
                .authority(res.getResourcePackageName(resourceId))
                .appendPath(res.getResourceTypeName(resourceId))
                .appendPath(res.getResourceEntryName(resourceId))
                .build()
                .toString()
        }

        // Returns (url, headers) — headers is non-null only when the url field
        // is an object of the form { url: string, headers?: Record<string, string> }
        private fun parseUrl(map: ReadableMap): Pair<String, Map<String, String>?> {
            // When the url key is missing, the url becomes "" and there are no headers.
            if (!map.hasKey("url")) return Pair("", null)
            return if (map.getType("url") == ReadableType.Map) {
                val urlMap = map.getMap("url")!!
                // In object form, "uri" is checked before "url"; when both are missing, the url
                // becomes "".
                val url = urlMap.getString("uri") ?: urlMap.getString("url") ?: ""
                val headers = mutableMapOf<String, String>()
                urlMap.getMap("headers")?.let { hMap ->
                    val iterator = hMap.keySetIterator()
                    while (iterator.hasNextKey()) {
                        val key = iterator.nextKey()
                        // Only entries for which getString returns non-null are kept.
                        hMap.getString(key)?.let { headers[key] = it }
                    }
                }
                // An empty header map becomes null, so asMediaItem adds no headers bundle and
                // writes nothing to MediaHeaders.
                Pair(url, headers.takeIf { it.isNotEmpty() })
            } else {
                Pair(map.getString("url") ?: "", null)
            }
        }

        /**
         * Optional fields are read only when their key is present. Headers come only from an
         * object-form url, never from a top-level key.
         */
        fun fromReadableMap(map: ReadableMap): TrackPlayerMediaItem {
            val (url, headers) = parseUrl(map)
            val extras = MediaItemExtras.parseBundle(map)
            return TrackPlayerMediaItem(
                mediaId     = if (map.hasKey("mediaId")) map.getString("mediaId") else null,
                url         = url,
                title       = if (map.hasKey("title")) map.getString("title") else null,
                artist      = if (map.hasKey("artist")) map.getString("artist") else null,
                albumTitle  = if (map.hasKey("albumTitle")) map.getString("albumTitle") else null,
                artworkUrl  = if (map.hasKey("artworkUrl")) map.getString("artworkUrl") else null,
                duration    = if (map.hasKey("duration")) map.getDouble("duration") else null,
                isLive      = if (map.hasKey("isLive")) map.getBoolean("isLive") else null,
                mimeType    = if (map.hasKey("mimeType")) map.getString("mimeType") else null,
                headers     = headers,
                extras      = extras,
            )
        }

        /**
         * This reverses asMediaItem but does not restore mimeType or headers. url is the local
         * configuration URI, which is already resolved, and falls back to mediaId when there is no
         * local configuration.
         */
        fun fromMediaItem(mediaItem: MediaItem): TrackPlayerMediaItem {
            val metadata = mediaItem.mediaMetadata
            val metadataExtras = metadata.extras
            return TrackPlayerMediaItem(
                mediaId    = mediaItem.mediaId,
                url        = mediaItem.localConfiguration?.uri?.toString() ?: mediaItem.mediaId,
                title      = metadata.title?.toString(),
                artist     = metadata.artist?.toString(),
                albumTitle = metadata.albumTitle?.toString(),
                artworkUrl = metadata.artworkUri?.toString(),
                duration   = if (metadataExtras?.containsKey("duration") == true) metadataExtras.getDouble("duration") else null,
                isLive     = if (metadataExtras?.containsKey("isLive") == true) metadataExtras.getBoolean("isLive") else null,
                extras     = metadataExtras?.getBundle(MediaItemExtras.METADATA_KEY),
            )
        }
    }
}
