package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** An item of the browse tree; children, when present, nest to any depth. */
@Serializable
data class BrowseMediaItem(
    val mediaId: String,
    val url: String?,
    val title: String?,
    val artist: String?,
    val albumTitle: String?,
    val artworkUrl: String?,
    val duration: Double?,
    val isLive: Boolean?,
    val extras: JsonObject?,
    val children: List<BrowseMediaItem>?,
)
