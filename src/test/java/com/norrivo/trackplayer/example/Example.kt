/*
 * Walks one track, one setup call and one browse tree through the model layer the way the module
 * would, printing each stage instead of asserting. The track goes from a JS map to a Media3 item,
 * then to a Cast queue item, and back to a JS map. The options are stored and reloaded, and the
 * tree is parsed and searched by media ID.
 */
package com.norrivo.trackplayer.example

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.TrackPlayerCastMediaItemConverter
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.norrivo.trackplayer.models.stubNativeMaps
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example, not a test: plays the React Native module's part with JS-shaped input, under
 * Robolectric as the Android host, and prints each result. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = stubNativeMaps().use {
        val context = RuntimeEnvironment.getApplication()

        val track = TrackPlayerMediaItem.fromReadableMap(
            JavaOnlyMap.of(
                "url", JavaOnlyMap.of("uri", "https://media.example/intro.mp3", "headers", JavaOnlyMap.of("Authorization", "Bearer token")),
                "title", "Intro", "artist", "Norrivo", "duration", 42.0, "mimeType", "audio/mpeg",
                "extras", JavaOnlyMap.of("episode", 1.0),
            )
        )
        println("track from JS: $track")
        // asMediaItem records the headers in MediaHeaders under the item's media ID, which here is
        // the track URL, so the lookup below finds them.
        val item = track.asMediaItem(context)
        println("Media3 item: ${item.mediaId}, headers kept: ${MediaHeaders.get(item.mediaId)}")

        val converter = TrackPlayerCastMediaItemConverter()
        val queueItem = converter.toMediaQueueItem(item)
        println("Cast item: ${queueItem.media?.contentId}, customData: ${queueItem.media?.customData}")
        // Track fields ride in the Cast item's customData and are read back on the way in, so the
        // JS map printed next still has them.
        val back = TrackPlayerMediaItem.fromMediaItem(converter.toMediaItem(queueItem))
        println("back to JS: ${back.toWritableMap()}")

        val options = PlayerConfig.fromReadableMap(
            JavaOnlyMap.of("android", JavaOnlyMap.of("wakeMode", "network"), "cache", JavaOnlyMap())
        )
        options.store(context)
        println("options reloaded: ${options.load(context)}")

        val tree = BrowseTree.fromReadableArray(
            JavaOnlyArray.of(
                JavaOnlyMap.of(
                    "mediaId", "podcasts", "title", "Podcasts", "items", JavaOnlyArray.of(
                        JavaOnlyMap.of(
                            "mediaId", "show", "title", "Show", "children",
                            JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "episode-1", "title", "Episode 1", "url", "https://media.example/e1.mp3")),
                        ),
                    ),
                ),
            )
        )
        // findItem searches nested children, so the episode two levels below its category is
        // found.
        println("browse tree item found: ${tree.findItem("episode-1")}")
    }
}
