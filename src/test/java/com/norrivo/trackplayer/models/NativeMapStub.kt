/*
 * Callers wrap their code in use { } so the static mock is closed when the block ends, even after
 * a failed assertion.
 */
package com.norrivo.trackplayer.models

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.mockito.MockedStatic
import org.mockito.Mockito

/**
 * Stand-in for React Native's native map: WritableNativeMap needs the app's JNI libraries, so while
 * the returned stub is open, Arguments.createMap answers a JavaOnlyMap. Close it when done.
 */
fun stubNativeMaps(): MockedStatic<Arguments> =
    Mockito.mockStatic(Arguments::class.java, Mockito.CALLS_REAL_METHODS).apply {
        // Every other Arguments method stays real; each createMap call gets a fresh empty map.
        `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }
