/*
 * Immutable record of a notification event: event and clicked_time must be given, while the other
 * three fields may be null.
 */
package com.privitro.multivariate_core.models

data class NotificationEntity (
    val messageid: String?,
    val campaign: String?,
    val type: String?,
    val event: String,
    val clicked_time: Long
)
