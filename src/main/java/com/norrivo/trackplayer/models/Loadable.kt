/*
 * Storage contract: store writes through a Context, and load returns a Loadable that callers
 * narrow to their own type.
 */
package com.norrivo.trackplayer.models

import android.content.Context

/** Something that is kept in the app's storage and read back from it. */
interface Loadable {
    fun store(context: Context)

    /** Returns the stored object. */
    fun load(context: Context): Loadable
}
