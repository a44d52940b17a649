/*
 * Checks three things: how PlayerConfig parses setup options, how withCommands merges
 * remote-command settings, and how the config persists. Options nested under android, cache and
 * progressSync land in flat fields of the config.
 */
package com.norrivo.trackplayer.models

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerConfigTest {
    @Test
    fun readsSetupOptionsFromJs() {
        val config = PlayerConfig.fromReadableMap(
            JavaOnlyMap.of(
                "contentType", "speech",
                "handleAudioBecomingNoisy", false,
                "android", JavaOnlyMap.of(
                    "wakeMode", "network", "skipSilenceEnabled", true, "cast", "receiver-app",
                    "notification", JavaOnlyMap.of("channelId", "c", "channelName", "n", "smallIcon", "ic"),
                ),
                "cache", JavaOnlyMap.of("preloading", JavaOnlyMap.of("window", 2)),
                "progressSync", JavaOnlyMap.of(
                    "intervalSeconds", 5.0,
                    "http", JavaOnlyMap.of("url", "https://sync.test", "headers", JavaOnlyMap.of("A", "b")),
                ),
            )
        )
        // The cache map sets no maxSizeBytes, so the default of 500 MiB (524,288,000 bytes)
        // applies.
        val expected = PlayerConfig(
            contentType = "speech", handleAudioBecomingNoisy = false, wakeMode = WakeMode.NETWORK,
            skipSilenceEnabled = true, notificationChannelId = "c", notificationChannelName = "n",
            notificationSmallIcon = "ic", cacheMaxSizeBytes = 500L * 1024 * 1024, preloadWindow = 2,
            castReceiverAppId = "receiver-app", progressSyncIntervalSeconds = 5.0,
            progressSyncHttpUrl = "https://sync.test", progressSyncHttpHeaders = mapOf("A" to "b"),
        )
        assertEquals(expected, config)
        // An empty options map gives exactly the default config.
        assertEquals(PlayerConfig(), PlayerConfig.fromReadableMap(JavaOnlyMap()))
        // A fractional byte count is truncated, not rounded, so 1234.9 becomes 1234.
        assertEquals(1234L, PlayerConfig.fromReadableMap(JavaOnlyMap.of("cache", JavaOnlyMap.of("maxSizeBytes", 1234.9))).cacheMaxSizeBytes)
    }

    @Test
    fun updatesRemoteCommands() {
        val hybrid = PlayerConfig().withCommands(
            JavaOnlyMap.of(
                "capabilities", JavaOnlyArray.of("playPause", "next", "shuffle", "skipForward"),
                "handling", "hybrid",
                "perCommandHandling", JavaOnlyMap.of("next", "js", "stop", "hybrid"),
                "forwardInterval", 10.9,
            )
        )
        // The unknown capability "shuffle" is dropped, and the remaining capabilities keep their
        // JS order.
        assertEquals(listOf(PlayerCommand.PLAY_PAUSE, PlayerCommand.NEXT, PlayerCommand.SKIP_FORWARD), hybrid.availableCommands)
        assertEquals(RemoteControlHandling.HYBRID, hybrid.remoteControlHandling)
        // A per-command "hybrid" entry is stored as NATIVE.
        assertEquals(mapOf("next" to RemoteControlHandling.JS, "stop" to RemoteControlHandling.NATIVE), hybrid.perCommandHandling)
        // 10.9 seconds truncates to 10, and the backward interval, never given, stays at 15.
        assertEquals(10L, hybrid.forwardInterval)
        assertEquals(15L, hybrid.backwardInterval)

        val js = hybrid.withCommands(JavaOnlyMap.of("handling", "js", "perCommandHandling", JavaOnlyMap.of("next", "native")))
        // Switching to js changes only the handling. The new perCommandHandling is not applied,
        // and capabilities and intervals absent from the call keep their previous values.
        assertEquals(hybrid.copy(remoteControlHandling = RemoteControlHandling.JS), js)
        assertEquals(RemoteControlHandling.NATIVE, js.withCommands(JavaOnlyMap.of("handling", "native")).remoteControlHandling)
    }

    @Test
    fun keepsOptionsAcrossRestarts() {
        val context = RuntimeEnvironment.getApplication()
        // Without a stored config, load returns the defaults.
        assertEquals(PlayerConfig(), PlayerConfig().load(context))
        // Enum, list and map fields are set so that each kind of field must survive serialization.
        val config = PlayerConfig(
            wakeMode = WakeMode.LOCAL, availableCommands = listOf(PlayerCommand.NEXT, PlayerCommand.SEEK),
            remoteControlHandling = RemoteControlHandling.HYBRID, perCommandHandling = mapOf("next" to RemoteControlHandling.JS),
            cacheMaxSizeBytes = 1L, progressSyncHttpHeaders = mapOf("A" to "b"),
        )
        config.store(context)
        // load on a fresh default instance still returns the stored values, so the receiver's own
        // fields play no part.
        assertEquals(config, PlayerConfig().load(context))
    }
}
