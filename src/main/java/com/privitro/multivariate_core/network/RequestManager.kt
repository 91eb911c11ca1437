package com.privitro.multivariate_core.network

import android.provider.Settings
import com.google.gson.Gson
import com.privitro.multivariate_core.Logger
import com.privitro.multivariate_core.MultivariateAPI
import com.privitro.multivariate_core.models.DeviceInfo
import com.privitro.multivariate_core.models.FcmToken
import com.privitro.multivariate_core.models.NotificationEntity
import com.privitro.multivariate_core.models.UserEvent
import com.privitro.multivariate_core.util.Utilities
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Posts to the SDK's server in the background (Call.enqueue). Every failure, including an unset
 * HOST that breaks NetworkManager, is only logged and never reaches the caller.
 */
object RequestManager {

    fun sendTokenToServer(token: String) {
        val body = FcmToken(token)
        send("fcm_token") { api, millis -> api.sendToken(MultivariateAPI.TOKEN, millis, signature(body, millis), body) }
    }

    fun sendEvent(event: UserEvent) {
        send("events") { api, millis -> api.sendEvent(MultivariateAPI.TOKEN, millis, signature(event, millis), event) }
    }

    fun sendNotificationReport(entity: NotificationEntity) {
        send("notification") { api, millis ->
            api.sendNotificationReport(MultivariateAPI.TOKEN, millis, signature(entity, millis), entity)
        }
    }

    /** Hands the call the current millis, which the signature's key holds and the request carries. */
    private fun send(name: String, call: (EventAPI, String) -> Call<ResponseBody>) {
        try {
            call(NetworkManager.networkAPI, System.currentTimeMillis().toString()).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    Logger.d("$name: ${response.code()}")
                    response.body()?.close()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Logger.d("$name failed: ${t.message}")
                }
            })
        } catch (e: Exception) {
            Logger.d("$name not sent: ${e.message}")
        } catch (e: LinkageError) {
            // NetworkManager failed to initialise, e.g. HOST was null or not a valid base URL.
            Logger.d("$name not sent: ${e.message}")
        }
    }

    /**
     * Utilities.generateHash over the body's JSON; null (no header) when it cannot be made.
     */
    private fun signature(body: Any, millis: String): String? {
        return try {
            val app = MultivariateAPI.APP
            val deviceInfo = DeviceInfo(
                app?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) },
                app?.packageName
            )
            Utilities.generateHash(Gson().toJson(body), deviceInfo, millis)
        } catch (e: Exception) {
            Logger.d("signature not made: ${e.message}")
            null
        }
    }
}
