/*
 * Event carrying the new media item's index and, when present, the item itself as emitted pairs.
 */
package com.norrivo.trackplayer.models

data class MediaItemTransitionEvent(val item: Any?, val index: Int) : EmitEvent {
    override val type = EmitEventType.MEDIA_ITEM_TRANSITION

    override fun pairs(): Array<Pair<String, Any?>> = buildList<Pair<String, Any?>> {
        add("index" to index)
        item?.let { add("item" to it) }
    }.toTypedArray()
}
