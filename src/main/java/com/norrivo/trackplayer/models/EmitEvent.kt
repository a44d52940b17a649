/*
 * Implementers give a fixed event type and build their payload pairs on demand.
 */
package com.norrivo.trackplayer.models

/** An event sent to JS: its type and its payload as key/value pairs. */
interface EmitEvent {
    val type: EmitEventType

    fun pairs(): Array<Pair<String, Any?>>
}
