/*
 * Names the Comparator type that orders AdUnitResult entries.
 */
package com.elvelin.inventory.navidad.core.storage.comparators

import com.elvelin.inventory.navidad.core.storage.AdUnitResult

interface AdUnitResultComparator : Comparator<AdUnitResult>
