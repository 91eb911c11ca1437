/*
 * Handles Firebase Cloud Messaging callbacks. A new token is sent to the server through
 * RequestManager and stored in MultivariateAPI. An incoming message is either a review trigger or
 * a notification. For a notification, its fields are read from the message's data map. The title
 * and body come from the notification payload, or else from the data map. The result is passed to
 * MVNotificationManager as a NotificationMessage.
 */
package com.privitro.multivariate_core.notifications

import android.app.Application
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.privitro.multivariate_core.Logger
import com.privitro.multivariate_core.MultivariateAPI
import com.privitro.multivariate_core.models.NotificationMessage
import com.privitro.multivariate_core.network.RequestManager
import com.privitro.multivariate_core.util.Extensions.toTimerLong

class FCMService: FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.d("Logging fcm now")
        RequestManager.sendTokenToServer(token)
        MultivariateAPI.getInstance().setFCM(token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)

        // A REVIEW_TRIGGER message only calls trigger and shows nothing.
        if (msg.data["type"]?.equals("REVIEW_TRIGGER") == true){
            Logger.d("got trigger")
            MultivariateAPI.getInstance().trigger()
            return
        }

        Logger.d("from the SERVER ${msg.data}")
        val id = msg.messageId
        val type = msg.data["type"]
        val source = msg.data["campaign"]
        val summary = msg.data["summary_text"]
        val imageUrl = msg.data["large_icon"]
        val bigPictureUrl = msg.data["big_picture"]
        val timerValue = msg.data["timer"]
        val fallbackText = msg.data["fallback_text"]
        val actionScreen = msg.data["action_screen"]

        val title:String?
        val content:String?
        if (msg.notification?.title == null && msg.notification?.body == null){
            title = msg.data["title"]
            content = msg.data["body"]
        }else{
            title = msg.notification?.title
            content = msg.notification?.body
        }



        if (title == null || content == null){
            return
        }

        // Refreshes the manager's application from MultivariateAPI.APP before building the
        // notification, since createNotification needs it to be non-null.
        MVNotificationManager.application = MultivariateAPI.APP?.applicationContext as Application?

        val notificationMessage = NotificationMessage(title, content, summary, imageUrl, bigPictureUrl, id,type, timerValue?.toTimerLong(), fallbackText, source, actionScreen, actionScreen)
        MVNotificationManager.createNotification(notificationMessage)
    }
}
