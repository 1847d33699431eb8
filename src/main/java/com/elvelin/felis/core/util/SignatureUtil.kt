/*
 * Lists the signing certificates of an installed package, each turned into a string by the
 * ByteArray toSha1Hash extension. getSignatures chooses the path by SDK level: it uses signing
 * info from API 28 and the deprecated signatures array before that. Both paths log lookup failures
 * and return an empty list instead of throwing.
 */
package com.elvelin.felis.core.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

import androidx.annotation.RequiresApi

import com.elvelin.felis.base.utils.logger

object SignatureUtil {
    fun getSignatures(context: Context, packageName: String): List<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getSignaturesApi28(context, packageName)
        } else {
            getSignaturesLegacyApi(context, packageName)
        }
    }

    @Suppress("DEPRECATION")
    private fun getSignaturesLegacyApi(context: Context, packageName: String): List<String> {
        try {
            val app = context.packageManager.getPackageInfoCompat(
                packageName,
                PackageManager.GET_SIGNATURES,
            )
            // Only the first signature is kept, so a package signed by several keys still gives a
            // one-element list. A null array returns an empty list from inside the try.
            return listOf(toSha1Hash(app.signatures?.get(0) ?: return emptyList()))
        } catch (e: Exception) {
            logger().error("Error occurred when retrieving signatures", e)
            return emptyList()
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun getSignaturesApi28(context: Context, packageName: String): List<String> {
        val pi = try {
            context.packageManager.getPackageInfoCompat(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
        } catch (e: Exception) {
            logger().error("Error occurred when retrieving signatures", e)
            return emptyList()
        }
        val signingInfo = pi.signingInfo
        if (signingInfo == null) {
            logger().error("Error occurred when retrieving signatures")
            return emptyList()
        }
        // With several signers, all current signers are returned. With one signer, the rotation
        // history is returned instead, and it can hold earlier certificates as well as the current
        // one.
        val signatures = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }
        return signatures.map(::toSha1Hash)
    }

    private fun toSha1Hash(signature: Signature): String {
        return signature.toByteArray().toSha1Hash()
    }
}
