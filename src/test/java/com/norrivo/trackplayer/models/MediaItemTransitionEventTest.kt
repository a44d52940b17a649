/*
 * The payload lists index before item, and it leaves the item pair out entirely when there is no
 * item instead of sending null.
 */
package com.norrivo.trackplayer.models

import org.junit.Assert.assertEquals
import org.junit.Test

class MediaItemTransitionEventTest {
    @Test
    fun payloadCarriesItemOnlyWhenThereIsOne() {
        val event = MediaItemTransitionEvent(item = "track", index = 2)
        assertEquals(EmitEventType.MEDIA_ITEM_TRANSITION, event.type)
        assertEquals(listOf("index" to 2, "item" to "track"), event.pairs().toList())
        assertEquals(listOf("index" to 0), MediaItemTransitionEvent(item = null, index = 0).pairs().toList())
    }
}
