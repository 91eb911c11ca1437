/*
 * Holds one screen visit as an immutable value; only screen and time_stamp must be given, and
 * every other field defaults to null.
 */
package com.privitro.multivariate_core.models

data class Session (
    val screen: String,
    val info: Info? = null,
    val time_stamp: String,
    val device: Device? = null,
    val location: Location? = null,
    val latest_firebase_pseudo_id: String? = null
)
