/*
 * Orders ad unit results by state priority, higher first: priority 5 against 3 returns -1 and puts
 * the first result ahead, while equal priorities defer to an optional deeper comparator.
 */
package com.elvelin.inventory.navidad.core.storage.comparators

import com.elvelin.inventory.navidad.core.storage.AdUnitResult

open class AdUnitResultStateComparator : AdUnitResultComparator {

    /**
     * If the states are the same, children can implement their own comparator and pass it here
     */
    var deepComparator: AdUnitResultComparator? = null
        private set

    override fun compare(first: AdUnitResult, second : AdUnitResult): Int {
        val statePriority1 = first.state.priority
        val statePriority2 = second.state.priority

        if (statePriority1 > statePriority2) {
            return -1
        } else if (statePriority1 < statePriority2) {
            return 1
        }

        // With no deeper comparator set, equal priorities return 0 and the two results rank as
        // equal.
        return if (deepComparator != null) deepComparator!!.compare(first, second) else 0
    }

    fun setDeeperComparator(deepComparator: AdUnitResultComparator?) {
        this.deepComparator = deepComparator
    }
}
