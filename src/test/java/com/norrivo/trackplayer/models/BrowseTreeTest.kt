/*
 * Checks how BrowseTree is parsed from a JS array, kept in shared preferences and searched. The
 * fixture is built once per test instance. It mixes valid entries with entries the parser must
 * drop, and it uses one media ID twice.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrowseTreeTest {
    /**
     * Categories without a mediaId, a title or an items array are dropped, so only music and radio
     * survive; the item without a mediaId inside music is dropped too.
     */
    private val tree = BrowseTree.fromReadableArray(
        JavaOnlyArray.of(
            JavaOnlyMap.of(
                "mediaId", "music", "title", "Music", "items", JavaOnlyArray.of(
                    JavaOnlyMap.of(
                        "mediaId", "album", "title", "Album", "children", JavaOnlyArray.of(
                            JavaOnlyMap.of(
                                "mediaId", "song", "title", "First", "url", "https://a.test/s.mp3",
                                "duration", 3.0, "isLive", false, "extras", JavaOnlyMap.of("n", 1.0),
                                "children", JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "deep")),
                            ),
                        ),
                    ),
                    JavaOnlyMap.of("title", "No id"),
                ),
            ),
            JavaOnlyMap.of("title", "No id", "items", JavaOnlyArray()),
            JavaOnlyMap.of("mediaId", "untitled", "items", JavaOnlyArray()),
            JavaOnlyMap.of("mediaId", "empty", "title", "No items"),
            JavaOnlyMap.of("mediaId", "radio", "title", "Radio", "items", JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "song", "title", "Second"))),
        )
    )

    @Test
    fun parsesTreeFromJs() {
        assertEquals(listOf("music", "radio"), tree.categories.map { it.mediaId })
        // single() also proves that the id-less "No id" item was dropped beside the album.
        val album = tree.categories[0].items.single()
        assertEquals("Album", album.title)
        val song = album.children!!.single()
        assertEquals("https://a.test/s.mp3", song.url)
        assertEquals(3.0, song.duration)
        assertEquals(false, song.isLive)
        assertEquals(JsonPrimitive(1.0), song.extras?.get("n"))
        assertNull(song.artist)
        // A leaf given no children array parses to null, not to an empty list.
        assertNull(song.children!!.single().children)
    }

    @Test
    fun keepsTreeAcrossRestarts() {
        val context = RuntimeEnvironment.getApplication()
        // With nothing stored yet, load gives an empty tree rather than an error.
        assertEquals(BrowseTree(), BrowseTree.load(context))
        tree.store(context)
        assertEquals(tree, BrowseTree.load(context))
        // Truncated JSON written straight into the preference the tree uses must make load fall
        // back to an empty tree instead of throwing.
        context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).edit().putString("browse_tree", "{\"categories\":").commit()
        assertEquals(BrowseTree(), BrowseTree.load(context))
    }

    @Test
    fun findsCategoriesAndItems() {
        assertEquals("Radio", tree.findCategory("radio")?.title)
        assertEquals("deep", tree.findItem("deep")?.mediaId)
        // "song" exists under both music and radio; the match under the earlier category wins.
        assertEquals("First", tree.findItem("song")?.title)
        assertNull(tree.findItem("nowhere"))
        assertNull(tree.findCategory("nowhere"))
    }
}
