package com.privitro.multivariate_core.util

/**
 * Lower-case hex HMAC of the message under the key, e.g. algorithm "HmacSHA256".
 */
object Hmac {
    fun hmacSha(key: String, message: String, algorithm: String): String {
        return Utilities.bytesToHex(Utilities.hmac(algorithm, key.toByteArray(), message.toByteArray()))
    }
}
