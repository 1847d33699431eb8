/*
 * Holds Open Measurement settings. The default partner name is the text after the last hyphen of
 * the OMID library version, which is computed once and cached.
 */
package com.elvelin.inventory.renderer.internal.common.settings

import com.iab.omid.library.aurion11.Omid

data class OMSettings(
    val omRequired: Boolean = true,
    val omPartnerName: String = omidPartnerName,
    val sdkVersionName: String = rendererSdkVersionName,
) {
    private companion object {
        val omidVersionParts by lazy { Omid.getVersion().split("-") }

        val rendererSdkVersionName get() = "0.9.7"

        val omidPartnerName get() = omidVersionParts.last()
    }
}
