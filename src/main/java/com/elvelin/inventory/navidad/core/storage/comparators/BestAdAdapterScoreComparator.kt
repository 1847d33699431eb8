package com.elvelin.inventory.navidad.core.storage.comparators

import com.elvelin.inventory.navidad.core.adapters.AdAdapter

import java.util.Comparator

class BestAdAdapterScoreComparator<T : AdAdapter>(
    private val ignoreOffline: Boolean = false
) : Comparator<T> {
    override fun compare(first: T, second : T): Int {
        // With ignoreOffline, an offline adapter sorts before an online one, ahead of any score
        // comparison; two offline adapters are ordered by score.
        if (ignoreOffline && first.isOfflineAd != second.isOfflineAd) {
            return if (first.isOfflineAd) -1 else 1
        }

        // Null scores count as 0.0; higher sorts first.
        val score1 = first.score ?: 0.0
        val score2 = second.score ?: 0.0

        if (score1 > score2) {
            return -1
        } else if (score1 < score2) {
            return 1
        }

        return 0
    }
}
