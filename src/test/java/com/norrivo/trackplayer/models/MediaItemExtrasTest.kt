/*
 * Covers how extras become Android Bundles: from a JS map, from JSON, and when they are attached
 * to metadata extras.
 */
package com.norrivo.trackplayer.models

import android.os.Bundle
import com.facebook.react.bridge.JavaOnlyMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaItemExtrasTest {
    @Test
    fun extrasBecomeBundles() {
        // A missing extras key and an explicit null both give null, not an empty bundle.
        assertNull(MediaItemExtras.parseBundle(JavaOnlyMap()))
        assertNull(MediaItemExtras.parseBundle(JavaOnlyMap.of("extras", null)))
        assertEquals("v", MediaItemExtras.parseBundle(JavaOnlyMap.of("extras", JavaOnlyMap.of("k", "v")))?.getString("k"))

        // Whole JSON numbers come out as Long and fractional ones as Double. Objects become nested
        // Bundles, and arrays become lists that keep each element's type. Quoted numbers stay
        // strings, and null entries are left out.
        val json = Json.parseToJsonElement("""{"b":true,"n":3,"d":2.5,"o":{"s":"x"},"z":null,"s":"3","a":["true","4",5]}""").jsonObject
        val bundle = MediaItemExtras.jsonToBundle(json)
        // Bundle.get is deprecated, hence the suppressions; typed getters would hide the stored
        // types this test checks.
        @Suppress("DEPRECATION")
        assertEquals(listOf(true, 3L, 2.5), listOf(bundle.get("b"), bundle.get("n"), bundle.get("d")))
        @Suppress("DEPRECATION")
        assertEquals(listOf("3", listOf("true", "4", 5L)), listOf(bundle.get("s"), bundle.get("a")))
        assertEquals("x", bundle.getBundle("o")?.getString("s"))
        assertFalse(bundle.containsKey("z"))

        val metadataExtras = Bundle()
        MediaItemExtras.attachToMetadataExtras(metadataExtras, null)
        assertTrue(metadataExtras.isEmpty)
        MediaItemExtras.attachToMetadataExtras(metadataExtras, bundle)
        // The same bundle instance is stored under "rntp.extras", and the earlier null call left
        // the target untouched.
        assertSame(bundle, metadataExtras.getBundle("rntp.extras"))
    }
}
