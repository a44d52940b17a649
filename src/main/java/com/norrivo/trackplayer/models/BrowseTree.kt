/*
 * Holds the browse hierarchy of categories and their nested media items. fromReadableArray builds
 * it from a JS array, store saves it as JSON in shared preferences, and load reads it back.
 * Lookups go by mediaId: findCategory checks only the top-level categories, while findItem
 * searches every category's item tree depth first. load never returns null, because it falls back
 * to an empty tree.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class BrowseTree(
    val categories: List<BrowseCategory> = emptyList()
) {
    /**
     * Writes with apply, so the disk write finishes in the background. A later load on the same
     * preferences still sees the new value, because apply updates the in-memory copy first.
     */
    fun store(context: Context) {
        val prefs = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString(
            BROWSE_TREE_KEY,
            Json.encodeToString(BrowseTree.serializer(), this)
        ).apply()
    }

    fun findCategory(mediaId: String): BrowseCategory? {
        return categories.find { it.mediaId == mediaId }
    }

    fun findItem(mediaId: String): BrowseMediaItem? {
        // Every category is searched and the results are joined. If two categories hold the same
        // mediaId, the match in the earlier category wins.
        return categories.flatMap { cat ->
            findItemRecursive(cat.items, mediaId)
        }.firstOrNull()
    }

    companion object {
        private const val BROWSE_TREE_KEY = "browse_tree"

        fun load(context: Context): BrowseTree {
            val prefs = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
            // A missing key and a stored value that fails to decode both give an empty tree rather
            // than an error.
            val json = prefs.getString(BROWSE_TREE_KEY, null) ?: return BrowseTree()
            return try {
                Json.decodeFromString(BrowseTree.serializer(), json)
            } catch (_: Exception) {
                BrowseTree()
            }
        }

        fun fromReadableArray(data: ReadableArray): BrowseTree {
            val categories = mutableListOf<BrowseCategory>()
            for (i in 0 until data.size()) {
                // A whole category is dropped if it is not a map or lacks mediaId, title or items.
                // A category with an empty items array is still kept.
                val catMap = data.getMap(i) ?: continue
                val mediaId = catMap.getString("mediaId") ?: continue
                val title = catMap.getString("title") ?: continue
                val rawItems = catMap.getArray("items") ?: continue
                val items = parseItems(rawItems)
                categories.add(BrowseCategory(mediaId, title, items))
            }
            return BrowseTree(categories)
        }

        private fun parseItems(data: ReadableArray): List<BrowseMediaItem> {
            val items = mutableListOf<BrowseMediaItem>()
            for (i in 0 until data.size()) {
                val map = data.getMap(i) ?: continue
                // Only mediaId is required. Each optional field is read only when its key exists;
                // otherwise it stays null.
                val mediaId = map.getString("mediaId") ?: continue
                items.add(
                    BrowseMediaItem(
                        mediaId = mediaId,
                        url = if (map.hasKey("url")) map.getString("url") else null,
                        title = if (map.hasKey("title")) map.getString("title") else null,
                        artist = if (map.hasKey("artist")) map.getString("artist") else null,
                        albumTitle = if (map.hasKey("albumTitle")) map.getString("albumTitle") else null,
                        artworkUrl = if (map.hasKey("artworkUrl")) map.getString("artworkUrl") else null,
                        duration = if (map.hasKey("duration")) map.getDouble("duration") else null,
                        isLive = if (map.hasKey("isLive")) map.getBoolean("isLive") else null,
                        extras = MediaItemExtras.parseJson(map),
                        children = if (map.hasKey("children")) {
                            // Children are parsed with the same rules, so nesting can go to any
                            // depth.
                            map.getArray("children")?.let { parseItems(it) }
                        } else null
                    )
                )
            }
            return items
        }

        private fun findItemRecursive(items: List<BrowseMediaItem>, mediaId: String): List<BrowseMediaItem> {
            for (item in items) {
                // The walk is preorder, so an item is checked before its children. The first hit
                // ends the walk, so the result holds at most one item.
                if (item.mediaId == mediaId) return listOf(item)
                item.children?.let { children ->
                    val found = findItemRecursive(children, mediaId)
                    if (found.isNotEmpty()) return found
                }
            }
            return emptyList()
        }
    }
}
