package com.privitro.multivariate_core

/**
 * Receives the FCM token. A fun interface, so Java callers can pass a lambda.
 */
fun interface FcmListener {
    fun onToken(token: String)
}
