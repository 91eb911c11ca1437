/*
 * Wraps a single nullable fcm token string as an immutable data class.
 */
package com.privitro.multivariate_core.models

data class FcmToken(val fcm_token: String?)
