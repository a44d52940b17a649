/*
 * Keeps one process-wide ConcurrentHashMap, so threads may set and read entries concurrently; a
 * later set for the same URL replaces the earlier map.
 */
package com.norrivo.trackplayer.models

import java.util.concurrent.ConcurrentHashMap

/** The HTTP headers of each track URL, kept so they can be looked up when the URL is requested. */
object MediaHeaders {
    private val headersByUrl = ConcurrentHashMap<String, Map<String, String>>()

    fun set(url: String, headers: Map<String, String>) {
        headersByUrl[url] = headers
    }

    /**
     * Returns null when no headers were set for exactly this URL string.
     */
    fun get(url: String): Map<String, String>? = headersByUrl[url]
}
