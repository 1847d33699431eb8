package com.elvelin.felis.core.util

import com.elvelin.felis.base.utils.logger

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

private const val BYTE_FF = 255

/**
 * Converts the String into a SHA1 hash.
 */
fun String.toSha1Hash(): String {
    // If the algorithm is missing, the input itself is returned unhashed, and callers cannot tell
    // it from a hash. toByteArray encodes as UTF-8.
    return try {
        // MessageDigest = java class to generate hashes
        MessageDigest.getInstance("SHA-1")
            .apply { update(toByteArray()) }
            .digest()
            .convertToHexString()
    } catch (exception: NoSuchAlgorithmException) {
        logger().error("Error occurred when calculating SHA1 hash", exception)
        this
    }
}

/**
 * Converts the String into a SHA256 hash.
 */
fun String.toSha256Hash(): String {
    return try {
        // MessageDigest = java class to generate hashes
        MessageDigest.getInstance("SHA-256")
            .apply { update(toByteArray()) }
            .digest()
            .convertToHexString()
    } catch (exception: NoSuchAlgorithmException) {
        logger().error("Error occurred when calculating SHA256 hash", exception)
        this
    }
}

/**
 * Converts the byte array into a SHA1 hash.
 */
fun ByteArray.toSha1Hash(): String {
    return try {
        // MessageDigest = java class to generate hashes
        MessageDigest.getInstance("SHA-1")
            .digest(this)
            .convertToHexString()
    } catch (exception: NoSuchAlgorithmException) {
        logger().error("Error occurred when calculating SHA1 hash", exception)
        // The fallback decodes the raw bytes as UTF-8 text, not as hex.
        String(this)
    }
}

/**
 * Converts String into MD5 hash.
 */
fun String.toMd5(): String {
    // Unlike the other hashers, this one does not catch NoSuchAlgorithmException, so the exception
    // reaches the caller.
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

private fun ByteArray.convertToHexString(): String {
    val sb = StringBuilder()
    // Converts each byte to a two-digit hex string
    for (byte in this) {
        // Masking turns signed bytes into 0..255. For example, byte -1 gives "ff" rather than
        // "ffffffff".
        val hex = Integer.toHexString(BYTE_FF and byte.toInt())
        // Pads single digits, for example 0x0a gives "0a", so the output is always two characters
        // per byte: 40 for SHA-1, 64 for SHA-256.
        if (hex.length == 1) {
            sb.append('0')
        }
        sb.append(hex)
    }
    return sb.toString()
}
