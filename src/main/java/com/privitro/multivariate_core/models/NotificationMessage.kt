/*
 * Serializable notification payload: title and content must be non-null, action and actionScreen
 * default to null, and timer is the only field that can change after construction.
 */
package com.privitro.multivariate_core.models

import java.io.Serializable

data class NotificationMessage(
    val title: String,
    val content: String,
    val summary: String?,
    val imageUrl: String?,
    val bigPicture: String?,
    val id: String?,
    val type: String?,
    var timer: Long?,
    val fallback_text: String?,
    val campaign: String?,
    val action: String? = null,
    val actionScreen: String? = null
): Serializable
