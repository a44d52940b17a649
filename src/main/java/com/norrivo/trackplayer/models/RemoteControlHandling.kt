/*
 * Stored with PlayerConfig; a per-command "hybrid" entry is read as NATIVE.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** Whether remote commands are handled natively, by JS, or per command. */
@Serializable
enum class RemoteControlHandling {
    NATIVE,
    JS,
    HYBRID,
}
