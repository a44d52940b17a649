/*
 * Holds the player's settings as an immutable, serializable value and moves them between the
 * JavaScript side and disk. fromReadableMap builds an instance from a React Native map, and
 * withCommands returns a copy with the remote-command fields replaced. store and load keep the
 * instance as a JSON string under one key in the "TrackPlayerPrefs" preferences. Every property
 * has a default, so a bare PlayerConfig() is the fallback whenever nothing has been stored.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class PlayerConfig(
    val contentType: String = "music",
    val handleAudioBecomingNoisy: Boolean = true,
    val autoUpdateMetadataFromStream: Boolean = true,
    val wakeMode: WakeMode = WakeMode.NONE,
    val skipSilenceEnabled: Boolean = false,
    val availableCommands: List<PlayerCommand> = listOf(PlayerCommand.PLAY_PAUSE),
    val remoteControlHandling: RemoteControlHandling = RemoteControlHandling.NATIVE,
    val perCommandHandling: Map<String, RemoteControlHandling> = emptyMap(),
    val forwardInterval: Long = 15,
    val backwardInterval: Long = 15,
    val notificationChannelId: String? = null,
    val notificationChannelName: String? = null,
    val notificationSmallIcon: String? = null,

    val cacheMaxSizeBytes: Long? = null,
    val preloadWindow: Int = 0,
    val castReceiverAppId: String? = null,
    val progressSyncIntervalSeconds: Double = 0.0,
    val progressSyncHttpUrl: String? = null,
    val progressSyncHttpHeaders: Map<String, String>? = null,
) : Loadable {
    companion object {
        private const val PLAYER_CONFIG_KEY = "player_config"

        /**
         * Reads top-level keys plus the nested "android", "android.notification", "cache" and
         * "progressSync" maps. An absent map leaves each field under it at its default. Command
         * fields are never read here, so they keep their defaults until withCommands is applied.
         */
        fun fromReadableMap(map: ReadableMap): PlayerConfig {
            val android = map.getMap("android")
            val notification = android?.getMap("notification")
            val cache = map.getMap("cache")

            return PlayerConfig(
                contentType = map.getString("contentType") ?: "music",
                handleAudioBecomingNoisy = if (map.hasKey("handleAudioBecomingNoisy")) {
                    // Reached only after hasKey, so an absent key yields true instead of reading a
                    // missing value.
                    map.getBoolean("handleAudioBecomingNoisy")
                } else {
                    true
                },
                autoUpdateMetadataFromStream = if (map.hasKey("autoUpdateMetadataFromStream")) {
                    map.getBoolean("autoUpdateMetadataFromStream")
                } else {
                    true
                },
                wakeMode = when (android?.getString("wakeMode")) {
                    "none" -> WakeMode.NONE
                    "local" -> WakeMode.LOCAL
                    "network" -> WakeMode.NETWORK
                    else -> WakeMode.NONE
                },
                skipSilenceEnabled = if (android?.hasKey("skipSilenceEnabled") == true) {
                    // The safe call on android also covers a missing "android" map, which falls to
                    // false.
                    android.getBoolean("skipSilenceEnabled")
                } else {
                    false
                },
                notificationChannelId = notification?.getString("channelId"),
                notificationChannelName = notification?.getString("channelName"),
                notificationSmallIcon = notification?.getString("smallIcon"),

                // A present cache map without a size falls back to 500 MB
                cacheMaxSizeBytes = cache?.let {
                    // With no cache map the size stays null; a cache map without the key gives 500
                    // * 1024 * 1024 = 524288000 bytes, and a supplied double is truncated, so
                    // 1.5e8 becomes 150000000.
                    if (it.hasKey("maxSizeBytes")) it.getDouble("maxSizeBytes").toLong() else 500L * 1024 * 1024
                },
                preloadWindow = cache?.let {
                    (if (it.hasKey("preloading")) it.getMap("preloading") else null)?.let { preloading ->
                        if (preloading.hasKey("window")) preloading.getInt("window") else 0
                    } ?: 0
                } ?: 0,
                castReceiverAppId = android?.let {
                    // The receiver id comes from the plain string at android.cast, not from a
                    // nested map.
                    if (it.hasKey("cast")) it.getString("cast") else null
                },
                progressSyncIntervalSeconds = map.getMap("progressSync")?.let {
                    // Missing "progressSync" or "intervalSeconds" both end at 0.0 through the
                    // outer elvis.
                    if (it.hasKey("intervalSeconds")) it.getDouble("intervalSeconds") else 0.0
                } ?: 0.0,
                progressSyncHttpUrl = map.getMap("progressSync")?.getMap("http")?.getString("url"),
                progressSyncHttpHeaders = map.getMap("progressSync")?.getMap("http")?.getMap("headers")?.let { headers ->
                    headers.keySetIterator().let { iterator ->
                        val result = mutableMapOf<String, String>()
                        while (iterator.hasNextKey()) {
                            val key = iterator.nextKey()
                            // Headers whose string value is null are skipped rather than stored.
                            headers.getString(key)?.let { result[key] = it }
                        }
                        result
                    }
                },
            )
        }
    }

    override fun store(context: Context) {
        val editor = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).edit()
        // The default Json instance is used for encoding, and load decodes with the same default
        // instance.
        editor.putString(PLAYER_CONFIG_KEY, Json.encodeToString(serializer(), this))
        // apply commits the edit asynchronously, so a load issued right after may still see the
        // previous value.
        editor.apply()
    }

    /**
     * The receiver's own values are ignored; the result is the stored config or a fresh default.
     * Malformed stored JSON makes decodeFromString throw.
     */
    override fun load(context: Context): PlayerConfig {
        val jsonString = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
            .getString(PLAYER_CONFIG_KEY, null)
        return if (jsonString != null) {
            Json.decodeFromString(serializer(), jsonString)
        } else {
            PlayerConfig()
        }
    }

    fun withCommands(commands: ReadableMap): PlayerConfig {
        // A missing or unrecognised "handling" keeps the current mode.
        val newHandling = when (commands.getString("handling")) {
            "native" -> RemoteControlHandling.NATIVE
            "js" -> RemoteControlHandling.JS
            "hybrid" -> RemoteControlHandling.HYBRID
            else -> this.remoteControlHandling
        }

        return this.copy(
            availableCommands = if (commands.hasKey("capabilities")) {
                // Unknown names are dropped, so ["playPause", "foo", "seek"] gives [PLAY_PAUSE,
                // SEEK]. An empty array gives an empty list, while a null array keeps the current
                // commands.
                commands.getArray("capabilities")?.toArrayList()?.mapNotNull { commandName ->
                    when (commandName as? String) {
                        "playPause" -> PlayerCommand.PLAY_PAUSE
                        "next" -> PlayerCommand.NEXT
                        "previous" -> PlayerCommand.PREVIOUS
                        "stop" -> PlayerCommand.STOP
                        "seek" -> PlayerCommand.SEEK
                        "skipForward" -> PlayerCommand.SKIP_FORWARD
                        "skipBackward" -> PlayerCommand.SKIP_BACKWARD
                        else -> null
                    }
                } ?: this.availableCommands
            } else {
                this.availableCommands
            },
            remoteControlHandling = newHandling,
            perCommandHandling = if (newHandling == RemoteControlHandling.HYBRID &&
                commands.hasKey("perCommandHandling")
            ) {
                // Rebuilt only when the new mode is HYBRID and the key is present. The old map is
                // replaced, not merged, and any value other than "js" maps to NATIVE. In other
                // cases the previous map is kept, even when the mode leaves HYBRID.
                val map = mutableMapOf<String, RemoteControlHandling>()
                commands.getMap("perCommandHandling")?.let { perMap ->
                    val keys = perMap.keySetIterator()
                    while (keys.hasNextKey()) {
                        val key = keys.nextKey()
                        map[key] = when (perMap.getString(key)) {
                            "native" -> RemoteControlHandling.NATIVE
                            "js" -> RemoteControlHandling.JS
                            else -> RemoteControlHandling.NATIVE
                        }
                    }
                }
                map
            } else {
                this.perCommandHandling
            },
            forwardInterval = if (commands.hasKey("forwardInterval")) {
                // The interval is truncated toward zero, so 10.9 becomes 10.
                commands.getDouble("forwardInterval").toLong()
            } else {
                this.forwardInterval
            },
            backwardInterval = if (commands.hasKey("backwardInterval")) {
                commands.getDouble("backwardInterval").toLong()
            } else {
                this.backwardInterval
            },
        )
    }
}
