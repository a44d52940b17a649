package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** A top-level entry of the browse tree, holding its items. */
@Serializable
data class BrowseCategory(
    val mediaId: String,
    val title: String,
    val items: List<BrowseMediaItem>,
)
