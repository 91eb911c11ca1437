package com.privitro.multivariate_core.models

/**
 * The device fields that Utilities.generateHash signs; either may be null.
 */
data class DeviceInfo(
    val deviceId: String? = null,
    val packageName: String? = null
)
