/*
 * Kinds of events the module emits; MediaItemTransitionEvent uses this value.
 */
package com.norrivo.trackplayer.models

enum class EmitEventType {
    MEDIA_ITEM_TRANSITION,
}
