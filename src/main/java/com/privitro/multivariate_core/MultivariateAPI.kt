package com.privitro.multivariate_core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import com.privitro.multivariate_core.db.EventDB
import com.privitro.multivariate_core.db.PreferenceKeys
import com.privitro.multivariate_core.models.UserEvent
import com.privitro.multivariate_core.network.RequestManager
import com.privitro.multivariate_core.notifications.MVNotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The SDK's entry point. init must run first, from the app's Application.onCreate; one instance
 * serves each started Application.
 */
class MultivariateAPI private constructor(app: Application?) {

    val applicationContext: Context?
        get() = APP?.applicationContext

    /**
     * Holds the FCM token across starts; null when the SDK was not started with an Application.
     */
    private val dataStore: DataStore<Preferences>? = app?.let {
        PreferenceDataStoreFactory.create { it.preferencesDataStoreFile("mv_preferences") }
    }

    @Volatile
    private var fcmToken: String? = null

    @Volatile
    private var fcmListener: FcmListener? = null

    /**
     * The listener gets the stored token at once, if there is one, and every token set later.
     */
    fun setFcmListener(listener: FcmListener) {
        fcmListener = listener
        val token = fcmToken ?: readStoredToken()
        if (token != null) {
            fcmToken = token
            listener.onToken(token)
        }
    }

    fun setFCM(token: String) {
        fcmToken = token
        dataStore?.let { store ->
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    store.edit { it[PreferenceKeys.FCM_TOKEN] = token }
                } catch (e: Exception) {
                    Logger.d("FCM token not stored ${e.message}")
                }
            }
        }
        fcmListener?.onToken(token)
    }

    private fun readStoredToken(): String? {
        val store = dataStore ?: return null
        return try {
            runBlocking(Dispatchers.IO) { store.data.first()[PreferenceKeys.FCM_TOKEN] }
        } catch (e: Exception) {
            Logger.d("FCM token not read ${e.message}")
            null
        }
    }

    /**
     * Sends the event's name alone.
     */
    fun pushEvent(name: String) {
        RequestManager.sendEvent(UserEvent(value = name))
    }

    fun pushEvent(name: String, value: Any) {
        RequestManager.sendEvent(UserEvent(name, value))
    }

    /**
     * Records the review trigger that EventDB.shouldTriggerEvent reads; written in the background.
     */
    fun trigger() {
        val app = APP
        if (app == null) {
            Logger.d("trigger ignored: SDK not started")
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            EventDB.getInstance(app).storeData("trigger", true)
        }
    }

    companion object {
        @JvmField
        var HOST: String? = null

        @JvmField
        var TOKEN: String? = null

        @JvmField
        var IS_LOG: Boolean = false

        @JvmField
        var APP: Application? = null

        @Volatile
        private var instance: MultivariateAPI? = null

        @Volatile
        private var startedActivities = 0

        private val activityCounter = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
            }

            override fun onActivityStopped(activity: Activity) {
                if (startedActivities > 0) startedActivities--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }

        /**
         * Starts the SDK. HOST is Retrofit's base URL, so it must end with "/". NetworkManager
         * reads HOST and the logging flag once, when it is first used: after that, calling this
         * again changes only the token that requests carry.
         */
        @JvmStatic
        @JvmOverloads
        fun init(app: Application, host: String, token: String, isLog: Boolean = false) {
            HOST = host
            TOKEN = token
            IS_LOG = isLog
            synchronized(this) {
                if (APP !== app) {
                    APP = app
                    startedActivities = 0
                    app.registerActivityLifecycleCallbacks(activityCounter)
                    instance = MultivariateAPI(app)
                }
            }
            MVNotificationManager.init(app)
            EventDB.getInstance(app)
        }

        @JvmStatic
        fun getInstance(): MultivariateAPI {
            return instance ?: synchronized(this) {
                instance ?: MultivariateAPI(APP).also { instance = it }
            }
        }

        /**
         * True while at least one activity of the app is started.
         */
        @JvmStatic
        fun isAppForeground(): Boolean {
            return startedActivities > 0
        }
    }
}
