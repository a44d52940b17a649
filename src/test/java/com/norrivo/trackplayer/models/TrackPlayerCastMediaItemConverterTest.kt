/*
 * Checks three things about the Cast converter. It keeps track fields across a trip through a Cast
 * queue item. It leaves plain items identical to the output of Media3's DefaultMediaItemConverter.
 * And it prefers the delegate's values over its own payload.
 */
package com.norrivo.trackplayer.models

import android.os.Bundle
import androidx.media3.cast.DefaultMediaItemConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackPlayerCastMediaItemConverterTest {
    private val converter = TrackPlayerCastMediaItemConverter()

    @Test
    fun trackSurvivesTheCastReceiver() {
        val item = TrackPlayerMediaItem(
            url = "https://a.test/1.mp3", title = "T", artist = "A", albumTitle = "B",
            artworkUrl = "https://a.test/art.png", duration = 3.0, isLive = false, mimeType = "audio/mpeg",
            extras = Bundle().apply { putString("genre", "jazz") },
        ).asMediaItem()
        val queueItem = converter.toMediaQueueItem(item)
        // The content ID matches what the default converter would send, so the receiver still gets
        // the usual media.
        assertEquals(DefaultMediaItemConverter().toMediaQueueItem(item).media!!.contentId, queueItem.media!!.contentId)
        // Track fields travel in customData under the "rntp" key.
        assertEquals("A", queueItem.media!!.customData!!.getJSONObject("rntp").getString("artist"))

        val back = TrackPlayerMediaItem.fromMediaItem(converter.toMediaItem(queueItem))
        assertEquals(listOf("A", "B", "https://a.test/art.png"), listOf(back.artist, back.albumTitle, back.artworkUrl))
        assertEquals(3.0, back.duration)
        assertEquals(false, back.isLive)
        assertEquals("jazz", back.extras?.getString("genre"))
    }

    @Test
    fun itemWithoutTrackFieldsPassesThrough() {
        // An item with no artist, album, artwork, duration, liveness or extras gets no payload, so
        // its JSON text equals the default converter's.
        val item = TrackPlayerMediaItem(url = "https://a.test/1.mp3", title = "T", mimeType = "audio/mpeg").asMediaItem()
        val queueItem = converter.toMediaQueueItem(item)
        assertEquals(DefaultMediaItemConverter().toMediaQueueItem(item).toJson().toString(), queueItem.toJson().toString())
        assertFalse(queueItem.media!!.customData?.has("rntp") ?: false)
    }

    @Test
    fun delegateValuesWinOverThePayload() {
        val item = TrackPlayerMediaItem(url = "https://a.test/1.mp3", artist = "A", duration = 3.0, mimeType = "audio/mpeg").asMediaItem()
        val queueItem = converter.toMediaQueueItem(item)
        // Only the payload's artist is altered, and the artist restored by the delegate must still
        // win.
        queueItem.media!!.customData!!.getJSONObject("rntp").put("artist", "Payload")
        assertEquals("A", converter.toMediaItem(queueItem).mediaMetadata.artist)
    }
}
