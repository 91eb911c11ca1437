/*
 * Retrofit declarations of the three POST endpoints that RequestManager calls. Each sends the SDK
 * token, the millis string and the signature as headers, with a JSON body. Each returns the raw
 * response body, which the caller closes.
 */
package com.privitro.multivariate_core.network

import com.privitro.multivariate_core.models.FcmToken
import com.privitro.multivariate_core.models.NotificationEntity
import com.privitro.multivariate_core.models.UserEvent
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Paths are relative to MultivariateAPI.HOST. A null header value leaves that header out.
 * timestamp is the millis in the signature's key.
 */
internal interface EventAPI {

    @POST("fcm_token")
    fun sendToken(
        @Header("token") token: String?,
        @Header("timestamp") timestamp: String,
        @Header("signature") signature: String?,
        @Body body: FcmToken
    ): Call<ResponseBody>

    /**
     * RequestManager signs the same UserEvent object it sends, so the body and the signature
     * describe the same data.
     */
    @POST("events")
    fun sendEvent(
        @Header("token") token: String?,
        @Header("timestamp") timestamp: String,
        @Header("signature") signature: String?,
        @Body body: UserEvent
    ): Call<ResponseBody>

    @POST("notification")
    fun sendNotificationReport(
        @Header("token") token: String?,
        @Header("timestamp") timestamp: String,
        @Header("signature") signature: String?,
        @Body body: NotificationEntity
    ): Call<ResponseBody>
}
