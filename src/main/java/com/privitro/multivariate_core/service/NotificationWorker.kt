/*
 * A WorkManager worker that, when run, looks among the app's shown notifications for the one with
 * id 1029 and reposts it, rebuilt from the worker's input data, under the same id so it replaces
 * that notification in place. doWork turns the input strings into a NotificationMessage with no
 * timer and hands it to createNotification. That method builds collapsed and expanded custom views
 * with the timer hidden, a delete broadcast to MVPushNotificationReceiver and a launch intent from
 * LauncherIntentFactory. It relies on MVNotificationManager.application being set, since it is
 * non-null asserted there, and on MVNotificationManager.icon_res.
 */
package com.privitro.multivariate_core.service

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.privitro.multivariate_core.Logger
import com.privitro.multivariate_core.R
import com.privitro.multivariate_core.models.NotificationMessage
import com.privitro.multivariate_core.notifications.LauncherIntentFactory
import com.privitro.multivariate_core.notifications.MVNotificationManager
import com.privitro.multivariate_core.notifications.MVPushNotificationReceiver

import de.stocard.markdown_to_spanned.Markdown

class NotificationWorker(val context: Context, private val params: WorkerParameters) :
    Worker(context, params) {

    val data: Data = inputData


    override fun doWork(): Result {

        Logger.d("Working now")

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // getActiveNotifications lists only notifications posted by this app, so the id match
        // below cannot pick up another app's notification.
        val notifications = notificationManager.activeNotifications
        for (notification in notifications) {
            // Only the first notification with this id is rebuilt; the loop stops after it.
            if (notification.id == 1029) {
                // Replace the active notification with one that has no timer
                val title = data.getString("title")
                val content = data.getString("content")
                val summary = data.getString("summary")
                val img = data.getString("image")
                val big_picture = data.getString("big_picture")
                val id = data.getString("id")
                val type = data.getString("type")
                val fallbackText = data.getString("fallback_text")
                val campaign = data.getString("source")
                val action = data.getString("action")
                // Title and content are non-null asserted, so input data lacking either key makes
                // doWork throw instead of returning a result. The action string is passed in two
                // argument positions.
                val msg = NotificationMessage(
                    title!!, content!!, summary, img, big_picture, id,
                    type, null, fallbackText, campaign, action, action
                )
                msg.timer = null
                createNotification(notificationManager, context, msg)
                break
            }
        }

        // Success is returned whether or not a matching notification was found.
        return Result.success()
    }

    private fun createNotification(
        notificationManager: NotificationManager,
        context: Context,
        mObj: NotificationMessage
    ) {

        // The text shown in both layouts is the fallback text rendered from Markdown, not the
        // message content.
        val content = Markdown.fromMarkdown(mObj.fallback_text)
        Markdown.fromMarkdown(mObj.content)


        val summary =  mObj.summary

        val smallRemoteViews = RemoteViews(
            MVNotificationManager.application?.packageName, R.layout.multivariate_collapsed_notification
        )

        // The timer view is hidden in both the collapsed and the expanded layout, so the rebuilt
        // notification shows no countdown.
        smallRemoteViews.setViewVisibility(R.id.timer, View.GONE)

        val customRemoteViews = RemoteViews(
            MVNotificationManager.application?.packageName,
            R.layout.multivariate_expanded_notification
        )
        customRemoteViews.setViewVisibility(R.id.timer, View.GONE)


        smallRemoteViews.setTextViewText(R.id.content, content)
        customRemoteViews.setTextViewText(R.id.expanded_content, content)

        //Create Intent for Notification Delete
        val deleteIntent = Intent(
            MVNotificationManager.application?.applicationContext,
            MVPushNotificationReceiver::class.java
        ).putExtra("id", mObj.id)
            .putExtra("type", mObj.type)
            .putExtra("campaign", mObj.campaign)
        // This fixed action marks the broadcast as a dismissal, while endIntent carries the
        // message's own action.
        deleteIntent.action = "NOTIFICATION_DELETE"
        // Above API R, FLAG_IMMUTABLE is added, because newer platforms require a mutability flag
        // on every PendingIntent. FLAG_ONE_SHOT lets the delete intent fire once.
        val flag = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            (PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        // With request code 0 and FLAG_UPDATE_CURRENT, a later equal intent reuses this
        // PendingIntent and only refreshes its extras.
        val delPending = PendingIntent.getBroadcast(
            MVNotificationManager.application!!.applicationContext,
            0,
            deleteIntent,
            flag
        )

        // Broadcast intent carrying the notification action
        val endIntent = Intent(
            MVNotificationManager.application?.applicationContext,
            MVPushNotificationReceiver::class.java
        )
        endIntent.putExtra("id", mObj.id)
        endIntent.putExtra("type", mObj.type)
        endIntent.putExtra("campaign", mObj.campaign)
        endIntent.action = mObj.action

        val launchAppIntent = LauncherIntentFactory.provideLauncherIntent(mObj,context.applicationContext as Application)

        PendingIntent.getBroadcast(
            MVNotificationManager.application!!.applicationContext,
            0,
            endIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The notification is posted on this fixed channel id; on API 26 and above it only shows
        // if a channel with that id is registered.
        val channelId: String = "761"

        val builder = NotificationCompat.Builder(
            MVNotificationManager.application!!.applicationContext,
            channelId
        )
            .setSmallIcon(MVNotificationManager.icon_res)
            .setDeleteIntent(delPending)
            .setContentIntent(launchAppIntent)
            .setOnlyAlertOnce(true)
            .setCustomContentView(smallRemoteViews)
            .setCustomBigContentView(customRemoteViews)
            .setSubText(summary)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH)
        }
        val notification = builder.build()
        // Posting under the same id the search used replaces the shown notification, and
        // setOnlyAlertOnce keeps the update from sounding or vibrating again.
        notificationManager.notify(1029, notification)
    }

}
