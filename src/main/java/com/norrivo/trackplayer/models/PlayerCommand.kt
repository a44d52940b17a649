/*
 * Remote commands the player can expose; JS capability names map onto these, and unknown names are
 * dropped.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerCommand {
    PLAY_PAUSE,
    NEXT,
    PREVIOUS,
    STOP,
    SEEK,
    SKIP_FORWARD,
    SKIP_BACKWARD,
}
