/*
 * Keeps a shared, lazily created holder whose string list each startQueue call replaces wholesale;
 * start only yields once to other coroutines.
 */
package io.flutter.plugins.videoplayer.utils

import kotlinx.coroutines.yield

class QueueKits {

    private val queueList = ArrayList<String>()

    companion object {
        val instance: QueueKits by lazy { QueueKits() }
    }

    suspend fun start() {
        yield()
    }

    fun startQueue(list: List<String>?) {
        // A null or empty list returns early, so the previous contents survive rather than being
        // cleared.
        if (list.isNullOrEmpty()) return
        this.queueList.clear()
        this.queueList.addAll(list)

    }
}
