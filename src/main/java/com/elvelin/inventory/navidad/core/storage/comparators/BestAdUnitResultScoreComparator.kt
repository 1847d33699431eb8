/*
 * Orders ad unit results by descending score, so the higher-scoring result sorts first.
 */
package com.elvelin.inventory.navidad.core.storage.comparators

import com.elvelin.inventory.navidad.core.storage.AdUnitResult

object BestAdUnitResultScoreComparator : AdUnitResultComparator {

    override fun compare(first: AdUnitResult, second : AdUnitResult): Int {

        // Rank, when non-null, replaces the adapter score, and with neither the value is 0.0, so
        // rank 3 against score 2.5 returns -1.
        val score1 = first.rank?.toDouble() ?: first.adAdapter.score ?: 0.0
        val score2 = second.rank?.toDouble() ?: second.adAdapter.score ?: 0.0

        if (score1 > score2) {
            return -1
        } else if (score1 < score2) {
            return 1
        }

        return 0
    }
}
