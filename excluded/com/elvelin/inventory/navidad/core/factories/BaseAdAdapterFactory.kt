/*
 * Base adapter factory whose isMatchingFactory checks a requested network id and implementation
 * against the values its subclass declares.
 */
package com.elvelin.inventory.navidad.core.factories

import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls

abstract class BaseAdAdapterFactory : AdAdapterFactory {
    abstract fun getAdNetworkId(): String?

    abstract fun getFactoryImplementations(): Set<AdAdapterFactoryImpls?>

    override fun isMatchingFactory(
        adNetworkId: String,
        implementation: AdAdapterFactoryImpls
    ): Boolean {
        // A null id never matches; otherwise "Abc" equals "abc", and the implementation must also
        // be in the set.
        if (getAdNetworkId() == null) {
            logger().debug("No network was defined.")
            return false
        }
        return getAdNetworkId().equals(
            adNetworkId,
            ignoreCase = true
        ) && getFactoryImplementations().contains(implementation)
    }
}
