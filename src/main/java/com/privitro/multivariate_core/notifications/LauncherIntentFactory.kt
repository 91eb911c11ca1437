/*
 * Builds the PendingIntent that fires when a notification is tapped. It prepares three intents: a
 * broadcast to MVPushNotificationReceiver, the app's launch intent, and an explicit intent for the
 * class named by actionScreen. All of them carry the message's id, type and campaign. Above
 * Android R the tap starts an activity directly, using the explicit intent for DEEP_LINK messages
 * and the launch intent otherwise. On R and below it sends the broadcast instead.
 */
package com.privitro.multivariate_core.notifications

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import com.privitro.multivariate_core.Logger
import com.privitro.multivariate_core.MultivariateAPI
import com.privitro.multivariate_core.models.NotificationMessage

object LauncherIntentFactory {

    fun provideLauncherIntent(
        msg: NotificationMessage,
        application: Application
    ): PendingIntent {

        // Used only by the broadcast branch on R and below. Its action is set to actionScreen,
        // which may be null.
        val rootIntent = Intent(
            MVNotificationManager.application?.applicationContext,
            MVPushNotificationReceiver::class.java
        ).also {
            it.putExtra("id", msg.id)
            it.putExtra("type", msg.type)
            it.putExtra("campaign", msg.campaign)
            it.putExtra("isForeground", MultivariateAPI.isAppForeground())
            if (msg.type.equals("DEEP_LINK")) {
                it.putExtra("action_screen", msg.actionScreen)
            }
            it.setAction(msg.actionScreen)
        }


        // This is null when the package manager or a launch intent is missing.
        // MVNotificationManager.application must already be set, or the !! throws.
        val launcherIntent =
            MultivariateAPI.getInstance().applicationContext?.packageManager?.getLaunchIntentForPackage(
                MVNotificationManager.application!!.packageName
            )?.also {
                it.putExtra("id", msg.id)
                it.putExtra("campaign", msg.campaign)
                it.putExtra("type", msg.type)
                it.putExtra("action", msg.action)
                it.putExtra("action_screen", msg.actionScreen)
                it.putExtra("processed", false)
                it.putExtra("isForeground", MultivariateAPI.isAppForeground())
                // CLEAR_TOP together with SINGLE_TOP reuses a running launcher activity instead of
                // stacking a copy. NEW_TASK is needed because the start does not come from an
                // activity.
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        launcherIntent?.action = "MV_ANALYTICS"
        launcherIntent?.putExtra("action_screen", msg.actionScreen)
        // Class.forName throws when actionScreen is null or not a loadable class, and the result
        // then becomes null.
        val actionIntent = try {
            Class.forName(msg.actionScreen).let {
                Intent(MVNotificationManager.application?.applicationContext, it).also {
                    it.putExtra("id", msg.id)
                    it.putExtra("campaign", msg.campaign)
                    it.putExtra("type", msg.type)
                    it.putExtra("processed", false)
                    it.putExtra("action_screen", msg.actionScreen)
                    it.putExtra("isForeground", MultivariateAPI.isAppForeground())
                    try {
                        it.action = "MV_ANALYTICS"
                        it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    } catch (e: Exception) {
                        Logger.d("Class not Found ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.d("Class not Found ${e.message}")
            null
        }.let {
            // Only DEEP_LINK messages keep the explicit intent. Any other type, even one with a
            // valid class name, gets the launch intent.
            if (msg.type.equals("DEEP_LINK")) {
                it
            } else {
                launcherIntent
            }
        }


        // Falls back to launcherIntent when a DEEP_LINK class could not be loaded.
        val dispatchNotificationIntent = actionIntent ?: launcherIntent

        // FLAG_IMMUTABLE is required from Android S onward, which is exactly what SDK > R selects.
        // Because the request code is always 0, FLAG_UPDATE_CURRENT replaces the extras of the
        // previous notification's intent.
        val binFlags = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            Logger.d("LauncherFactory: Sending Activity")
            PendingIntent.getActivity(
                application.applicationContext,
                0, dispatchNotificationIntent, binFlags
            )
        } else {
            Logger.d("LauncherFactory: Sending Broadcast")
            PendingIntent.getBroadcast(
                application.applicationContext,
                0, rootIntent, binFlags
            )
        }
    }
}
