/*
 * Runs a block while holding a lock on the stream's file channel: a shared lock over the whole
 * file for reading, and an exclusive lock for writing. The lock is released in finally even if the
 * block throws. These locks coordinate separate processes, not threads within one process.
 */
package com.elvelin.felis.core.util

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileLock

inline fun <T> FileInputStream.lockPerProcess(delegate: (InputStream) -> T): T {
    var lock: FileLock? = null
    try {
        val fileChannel = channel
        @Suppress("BlockingMethodInNonBlockingContext")
        lock = fileChannel.lock(0, Long.MAX_VALUE, true)
        return delegate(this)
    } finally {
        // Failures during release are swallowed, so they cannot replace the block's result or its
        // exception.
        runCatching { lock?.release() }
    }
}

inline fun <T> FileOutputStream.lockPerProcess(delegate: (OutputStream) -> T): T {
    var lock: FileLock? = null
    try {
        val fileChannel = channel
        @Suppress("BlockingMethodInNonBlockingContext")
        lock = fileChannel.lock()
        return delegate(this)
    } finally {
        runCatching { lock?.release() }
    }
}
