package com.privitro.multivariate_core.notifications

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privitro.multivariate_core.Logger
import com.privitro.multivariate_core.models.NotificationEntity
import com.privitro.multivariate_core.network.RequestManager
import com.privitro.multivariate_core.util.Utilities

/**
 * "NOTIFICATION_DELETE" reports a dismissal. Any other action is the tap broadcast (API 30 and
 * below): it reports a click and opens the app.
 */
class MVPushNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id")
        val campaign = intent.getStringExtra("campaign")
        val type = intent.getStringExtra("type")

        if (intent.action == "NOTIFICATION_DELETE") {
            Logger.d("Notification dismissed")
            RequestManager.sendNotificationReport(
                NotificationEntity(id, campaign, type, "dismissed", Utilities.getUnix())
            )
            return
        }

        Logger.d("Notification clicked")
        RequestManager.sendNotificationReport(
            NotificationEntity(id, campaign, type, "clicked", Utilities.getUnix())
        )
        openApp(context, intent, type)
    }

    /**
     * DEEP_LINK opens the action_screen activity when that class loads; everything else, and a
     * deep link whose class does not, opens the package's launch activity.
     */
    private fun openApp(context: Context, intent: Intent, type: String?) {
        val actionScreen = intent.getStringExtra("action_screen")
        val deepLink = if (type == "DEEP_LINK" && actionScreen != null) {
            try {
                val screen = Class.forName(actionScreen)
                if (Activity::class.java.isAssignableFrom(screen)) Intent(context, screen) else null
            } catch (e: Exception) {
                Logger.d("Class not Found ${e.message}")
                null
            }
        } else null

        val launch = deepLink
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launch == null) {
            Logger.d("No activity to open")
            return
        }
        intent.extras?.let { launch.putExtras(it) }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
    }
}
