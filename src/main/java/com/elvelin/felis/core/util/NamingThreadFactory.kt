package com.elvelin.felis.core.util

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names each thread the delegate makes "<name>-N", N counting from 1.
 */
class NamingThreadFactory(private val name: String, private val delegate: ThreadFactory) : ThreadFactory {
    private val counter = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread =
        delegate.newThread(r).apply { setName("${this@NamingThreadFactory.name}-${counter.getAndIncrement()}") }
}
