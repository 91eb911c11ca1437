/*
 * Keeps the application and small icon used for notifications, creates the notification channel,
 * and turns a NotificationMessage into a posted notification. init must run before
 * createNotification, because both the channel and every intent use the stored application. Each
 * notification gets a delete broadcast and a tap intent from LauncherIntentFactory. Plain messages
 * use the big-text style. Timed messages on Android N and up use custom collapsed and expanded
 * views with a countdown chronometer, and also schedule a NotificationWorker through WorkManager.
 */
package com.privitro.multivariate_core.notifications

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.privitro.multivariate_core.Logger
import com.privitro.multivariate_core.R
import com.privitro.multivariate_core.models.NotificationMessage
import com.privitro.multivariate_core.service.NotificationWorker
import de.stocard.markdown_to_spanned.Markdown
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object MVNotificationManager {

    /**
     * The small icon for every notification. setIcon replaces it for notifications built
     * afterwards.
     */
    var icon_res = R.drawable.ic_baseline_notifications_24

    /**
     * Set by init, and set again by FCMService before each message. It stays null until then.
     */
    var application: Application? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
        createNotificationChannel()
    }

    @JvmStatic
    fun setIcon(res:Int) {
        this.icon_res = res
    }


    /**
     * Notification channels exist only from Android O. The id must match the "761" passed to the
     * builder in createNotification. Creating a channel whose id already exists only updates its
     * name and description.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = "761"
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                "MV_PUSH",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "Push Notifications"
            val notificationManager =
                application?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }


    fun createNotification(msg: NotificationMessage) {
        try {
            Logger.d("type is ${msg.type}")
            // A broadcast sent when the user dismisses the notification. The NOTIFICATION_DELETE
            // action lets the receiver tell it apart from a tap. FLAG_ONE_SHOT lets it fire only
            // once.
            val deleteIntent: PendingIntent? =
                Intent(application?.applicationContext, MVPushNotificationReceiver::class.java)
                    .also {
                        it.putExtra("id", msg.id)
                        it.putExtra("type", msg.type)
                        it.putExtra("campaign", msg.campaign)
                        it.setAction("NOTIFICATION_DELETE")
                    }.let {
                        val binFlags = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        } else {
                            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                        }
                        PendingIntent.getBroadcast(
                            application!!.applicationContext,
                            0, it, binFlags
                        )
                    }

            // The tap action. Which target it opens depends on the SDK level and the message type.
            val pendingIntent = LauncherIntentFactory.provideLauncherIntent(
                msg, application!!
            )

            val actionIntent = Intent(application?.applicationContext, MVPushNotificationReceiver::class.java)
                .also {
                    it.putExtra("id", msg.id)
                    it.putExtra("type", msg.type)
                    it.putExtra("campaign", msg.campaign)
                    if (msg.type.equals("DEEP_LINK")) {
                        it.putExtra("action_screen", msg.actionScreen)
                    }
                    it.setAction(msg.actionScreen)
                }

            // Title and content are converted from Markdown to styled text. The summary stays
            // plain.
            val title = Markdown.fromMarkdown(msg.title)
            val content = Markdown.fromMarkdown(msg.content)
            val timer = msg.timer
            val summary = msg.summary


            let {
                val binFlags = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                }
                PendingIntent.getBroadcast(application!!.applicationContext, 0, actionIntent, binFlags)
            }

            // The channel id must match the one created in createNotificationChannel, or the
            // notification is not shown on Android O and up.
            val mBuilder = NotificationCompat.Builder(application!!.applicationContext, "761")
                .setSmallIcon(icon_res)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deleteIntent)

            // Messages without a timer, and every message below Android N, get the plain big-text
            // layout. The countdown needs setChronometerCountDown, which is available only from N.
            if(msg.timer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                msg.summary?.let { Logger.d(it) }
                mBuilder.setContentTitle(title)
                    .setContentText(content)
                    .setSubText(msg.summary)
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(content).setSummaryText(msg.summary)
                    )
                    .setAutoCancel(true)
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                val contentView =
                    RemoteViews(application?.packageName, R.layout.multivariate_collapsed_notification)

                if(timer != null){
                    // The chronometer base is the current elapsedRealtime plus the timer, so
                    // counting down shows the time left. For example, a timer of 900000 ms starts
                    // at 15:00.
                    contentView.setChronometer(R.id.timer, SystemClock.elapsedRealtime() + timer, null, true)
                }

                contentView.setChronometerCountDown(R.id.timer, true)

                contentView.setTextViewText(R.id.content, content)

                val contentViewExpanded = RemoteViews(
                    application?.packageName,
                    R.layout.multivariate_expanded_notification
                )

                if(timer != null){
                    contentViewExpanded.setChronometer(R.id.timer, SystemClock.elapsedRealtime() + timer, null, true)
                }

                contentViewExpanded.setChronometerCountDown(R.id.timer, true)

                contentViewExpanded.setTextViewText(R.id.expanded_content, content)

                // DecoratedCustomViewStyle keeps the system header, small icon and subtext around
                // the custom views.
                mBuilder.setCustomContentView(contentView)
                mBuilder.setCustomBigContentView(contentViewExpanded)
                mBuilder.setSubText(summary)
                mBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
            }

            val notificationManager =
                application?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The large icon is fetched only for messages without a timer. The download runs on
            // Dispatchers.IO and the notification is posted from there. If the download throws an
            // IOException, the notification is posted without the icon.
            if (msg.imageUrl != null && msg.timer == null) {
                GlobalScope.launch(Dispatchers.IO) {
                    var mIcon: Bitmap? = null
                    try {
                        mIcon = URL(msg.imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                    } catch (e: IOException) {
                    }
                    mIcon?.let {
                        mBuilder.setLargeIcon(it)
                    }

                    // The fixed id 1029 means each new notification replaces the one shown before.
                    notificationManager.notify(1029, mBuilder.build())
                }
            } else {
                notificationManager.notify(1029, mBuilder.build())
            }

            // The worker's input carries the message fields. The campaign is stored under "source"
            // and actionScreen under "action".
            val builder = Data.Builder()
            // For a timer of 900000 ms (15 minutes), the initial delay is 300000 ms, five minutes
            // from now.
            if (timer != null) {
                builder.putString("title", msg.title)
                builder.putString("content", msg.content)
                builder.putString("summary", msg.summary)
                builder.putString("source", msg.campaign)
                builder.putString("image", msg.imageUrl)
                builder.putString("big_picture", msg.bigPicture)
                builder.putString("id", msg.id)
                builder.putString("action", msg.actionScreen)
                builder.putString("type", msg.type)
                builder.putString("fallback_text", msg.fallback_text)
                // the worker runs ten minutes before the timer runs out
                val request = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                    .setInitialDelay(timer - 600000, TimeUnit.MILLISECONDS)
                    .setInputData(builder.build())
                    .addTag("TimerNotification")
                    .build()

                // Cancelling by tag first keeps at most one pending timer job, so a new timed
                // message replaces the earlier schedule.
                WorkManager.getInstance(application!!.applicationContext).cancelAllWorkByTag("TimerNotification")

                WorkManager.getInstance(application!!.applicationContext).enqueue(request)
                Logger.d("WorkManager Init")
            }

        } catch (e: Exception) {
            // Exceptions thrown on this thread are logged and stop the remaining steps. Work
            // inside the launched coroutine is not covered by this catch.
            Logger.d("Error Processing Notification ${e.message}")
        }
    }

}
