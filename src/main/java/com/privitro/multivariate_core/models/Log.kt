package com.privitro.multivariate_core.models

/**
 * One log line of a User; both fields default to null.
 */
data class Log(
    val message: String? = null,
    val time_stamp: String? = null
)
