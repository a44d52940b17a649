/*
 * Wake-lock choice read from setup's android.wakeMode, so "network" gives NETWORK.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class WakeMode {
    NONE,
    LOCAL,
    NETWORK,
}
