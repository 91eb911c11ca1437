/*
 * A contract for handlers that take FCM messages and tokens, each returning a Boolean.
 */
package com.privitro.multivariate_core.notifications

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

interface INotificationHandler {
    fun onMessageReceived(context: Context, msg: RemoteMessage): Boolean
    fun onNewToken(token: String): Boolean
}
