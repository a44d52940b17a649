/*
 * Follows TrackPlayerMediaItem through each conversion in turn: from a JS map, into a Media3 item,
 * from asset URLs to app resources, back to a JS map, and back from a Media3 item.
 */
package com.norrivo.trackplayer.models

import android.net.Uri
import android.os.Bundle
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackPlayerMediaItemTest {
    private val extras = Bundle().apply { putString("genre", "jazz") }

    @Test
    fun readsTrackFromJs() {
        // When the url map has both uri and url, uri wins, and its headers map is kept on the
        // track.
        val track = TrackPlayerMediaItem.fromReadableMap(
            JavaOnlyMap.of(
                "url", JavaOnlyMap.of(
                    "uri", "https://a.test/1.mp3",
                    "url", "https://b.test/1.mp3",
                    "headers", JavaOnlyMap.of("Authorization", "Bearer t"),
                ),
                "title", "One", "duration", 12.5, "isLive", false,
                "extras", JavaOnlyMap.of("genre", "jazz"),
            )
        )
        assertEquals("https://a.test/1.mp3", track.url)
        assertEquals(mapOf("Authorization" to "Bearer t"), track.headers)
        assertEquals("One", track.title)
        assertNull(track.artist)
        assertEquals(12.5, track.duration)
        assertEquals(false, track.isLive)
        assertEquals("jazz", track.extras?.getString("genre"))

        // A url map with only url falls back to that value, and with no headers key, headers stay
        // null.
        val urlOnly = TrackPlayerMediaItem.fromReadableMap(JavaOnlyMap.of("url", JavaOnlyMap.of("url", "https://b.test/1.mp3")))
        assertEquals("https://b.test/1.mp3", urlOnly.url)
        assertNull(urlOnly.headers)
        // A plain string url is taken as is.
        assertEquals("https://c.test/2.mp3", TrackPlayerMediaItem.fromReadableMap(JavaOnlyMap.of("url", "https://c.test/2.mp3")).url)
        // With no url at all, parsing still succeeds and gives an empty url.
        assertEquals("", TrackPlayerMediaItem.fromReadableMap(JavaOnlyMap.of("title", "No url")).url)
    }

    @Test
    fun buildsMediaItem() {
        val url = "https://a.test/live.m3u8"
        // asMediaItem puts duration, isLive and the extras bundle (under "rntp.extras") into the
        // metadata extras. It puts the headers in the request metadata as a nested Bundle and also
        // records them in MediaHeaders under the URL.
        val item = TrackPlayerMediaItem(
            url = url, title = "T", artist = "A", albumTitle = "B", artworkUrl = "https://a.test/art.png",
            duration = 3.0, isLive = true, mimeType = "application/x-mpegURL",
            headers = mapOf("X-Token" to "1"), extras = extras,
        ).asMediaItem()

        // No mediaId was given, so the URL serves as the media ID.
        assertEquals(url, item.mediaId)
        assertEquals(Uri.parse(url), item.localConfiguration?.uri)
        assertEquals("application/x-mpegURL", item.localConfiguration?.mimeType)
        val metadata = item.mediaMetadata
        assertEquals(listOf("T", "A", "B"), listOf(metadata.title, metadata.artist, metadata.albumTitle).map { it.toString() })
        assertEquals(Uri.parse("https://a.test/art.png"), metadata.artworkUri)
        assertEquals(3.0, metadata.extras!!.getDouble("duration"), 0.0)
        assertEquals(true, metadata.extras!!.getBoolean("isLive"))
        assertEquals("jazz", metadata.extras!!.getBundle("rntp.extras")?.getString("genre"))
        assertEquals("1", item.requestMetadata.extras?.getBundle("headers")?.getString("X-Token"))
        assertEquals(mapOf("X-Token" to "1"), MediaHeaders.get(url))

        // An explicit mediaId takes precedence over the URL.
        val plain = TrackPlayerMediaItem(mediaId = "id", url = url).asMediaItem()
        assertEquals("id", plain.mediaId)
    }

    @Test
    fun resolvesAssetUrlsToAppResources() {
        val context = RuntimeEnvironment.getApplication()
        val app = "android.resource://com.norrivo.trackplayer.testapp"
        // The asset name is lowercased, hyphens become underscores and the extension is dropped,
        // so "Intro-Track.mp3" becomes intro_track, found under raw.
        assertEquals("$app/raw/intro_track", TrackPlayerMediaItem.resolveAssetUrl(context, "asset://Intro-Track.mp3"))
        // The extension does not restrict the resource type: "cover.mp3" resolves to the drawable
        // named cover.
        assertEquals("$app/drawable/cover", TrackPlayerMediaItem.resolveAssetUrl(context, "asset://cover.mp3"))
        // An asset name with no matching resource is returned unchanged, and so is any non-asset
        // URL.
        assertEquals("asset://missing.mp3", TrackPlayerMediaItem.resolveAssetUrl(context, "asset://missing.mp3"))
        assertEquals("https://a.test/cover.mp3", TrackPlayerMediaItem.resolveAssetUrl(context, "https://a.test/cover.mp3"))

        // With a context, both the track URL and the artwork URL are resolved, and the media ID
        // follows the resolved URL.
        val item = TrackPlayerMediaItem(url = "asset://Intro-Track.mp3", artworkUrl = "asset://Cover.png").asMediaItem(context)
        assertEquals("$app/raw/intro_track", item.mediaId)
        assertEquals(Uri.parse("$app/drawable/cover"), item.mediaMetadata.artworkUri)
    }

    @Test
    fun sendsTrackBackToJs() {
        // toWritableMap builds its map through Arguments.createMap, so the stub must be open here.
        stubNativeMaps().use {
            val map = TrackPlayerMediaItem(url = "https://a.test/1.mp3", title = "T", duration = 2.0, extras = extras).toWritableMap()
            // mediaId is filled from the URL when none was set.
            assertEquals("https://a.test/1.mp3", map.getString("mediaId"))
            assertEquals("https://a.test/1.mp3", map.getString("url"))
            assertEquals("T", map.getString("title"))
            assertEquals(2.0, map.getDouble("duration"), 0.0)
            // Null fields are left out of the map rather than written as null.
            assertFalse(map.hasKey("artist"))
            assertEquals("jazz", map.getMap("extras")?.getString("genre"))
        }
    }

    @Test
    fun readsTrackBackFromMediaItem() {
        val track = TrackPlayerMediaItem(
            mediaId = "id", url = "https://a.test/1.mp3", title = "T", artist = "A", albumTitle = "B",
            artworkUrl = "https://a.test/art.png", duration = 3.0, isLive = false, extras = extras,
        )
        val back = TrackPlayerMediaItem.fromMediaItem(track.asMediaItem())
        // Bundle has no value equality, so extras are compared by content on the next line
        // instead.
        assertEquals(track.copy(extras = null), back.copy(extras = null))
        assertEquals("jazz", back.extras?.getString("genre"))

        // A track without a duration reads back as null, not as 0.
        assertNull(TrackPlayerMediaItem.fromMediaItem(TrackPlayerMediaItem(url = "https://a.test/1.mp3").asMediaItem()).duration)
    }
}
