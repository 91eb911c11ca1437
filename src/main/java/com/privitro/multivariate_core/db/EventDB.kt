/*
 * Keeps one shared instance backed by the private preferences file "mv_event_db", whose handle
 * lives in companion fields so every caller uses the same store. getInstance must run before the
 * other methods, because only the constructor fills those fields. storeData writes on the IO
 * dispatcher, and getValue reads synchronously.
 */
package com.privitro.multivariate_core.db

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.privitro.multivariate_core.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventDB private constructor(context: Context) {

    init {
        Logger.d("EventDB INIT")
        // Setting the field here lets the second check inside getInstance's synchronized block
        // find the new object.
        eventDb = this
        sharedPref = context.getSharedPreferences(
            "mv_event_db",
            Context.MODE_PRIVATE
        )
        // An Activity or Service context is taken to its Application.
        app = context.applicationContext as Application
    }

    fun shouldTriggerEvent(): Boolean {
        return eventDb?.getValue("trigger", true) as Boolean
    }

    suspend fun <T, V> storeData(key: T, value: V) {
        withContext(Dispatchers.IO) {
            // Only String and Boolean values are written; any other value type is dropped without
            // error, and a non-String key throws ClassCastException.
            when (value) {
                is String -> with(sharedPref!!.edit()) {
                    putString(key as String, value)
                    apply()
                }
                is Boolean -> with(sharedPref!!.edit()) {
                    putBoolean(key as String, value)
                    apply()
                }
            }
        }
    }

    fun getValue(key: String, isBoolean: Boolean): Any? {
        try {
            if (isBoolean) {
                return sharedPref!!.getBoolean(key, false)
            } else {
                // A missing key makes !! throw, and the catch below turns that into a null result.
                return sharedPref!!.getString(key, null)!!
            }
        } catch (e: Exception) {
            Logger.d("EventDB Error Occurred ${e.message}")
        }
        return null
    }

    companion object {
        @Volatile
        private var eventDb: EventDB? = null

        @Volatile
        private var sharedPref: SharedPreferences? = null

        @Volatile
        private var app: Application? = null

        fun getInstance(context: Context): EventDB {
            return eventDb ?: synchronized(this) {
                eventDb ?: EventDB(context)
            }
        }
    }
}
