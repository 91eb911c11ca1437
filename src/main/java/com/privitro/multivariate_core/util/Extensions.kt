package com.privitro.multivariate_core.util

object Extensions {

    /**
     * The FCM "timer" value, in milliseconds. Anything that is not a whole number gives null.
     */
    fun String.toTimerLong(): Long? {
        return toLongOrNull()
    }
}
