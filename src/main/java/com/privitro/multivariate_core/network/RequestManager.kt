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
        send("fcm_token") { api -> api.sendToken(MultivariateAPI.TOKEN, signature(body), body) }
    }

    fun sendEvent(event: UserEvent) {
        send("events") { api -> api.sendEvent(MultivariateAPI.TOKEN, signature(event), event) }
    }

    fun sendNotificationReport(entity: NotificationEntity) {
        send("notification") { api -> api.sendNotificationReport(MultivariateAPI.TOKEN, signature(entity), entity) }
    }

    private fun send(name: String, call: (EventAPI) -> Call<ResponseBody>) {
        try {
            call(NetworkManager.networkAPI).enqueue(object : Callback<ResponseBody> {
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
    private fun signature(body: Any): String? {
        return try {
            val app = MultivariateAPI.APP
            val deviceInfo = DeviceInfo(
                app?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) },
                app?.packageName
            )
            Utilities.generateHash(Gson().toJson(body), deviceInfo)
        } catch (e: Exception) {
            Logger.d("signature not made: ${e.message}")
            null
        }
    }
}
