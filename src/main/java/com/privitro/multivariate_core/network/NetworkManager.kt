/*
 * Builds one Retrofit client for EventAPI the first time the object is used, and hands it out
 * through networkAPI. The logging interceptor is shared with the OkHttp client, so the level set
 * in init still applies to the client built before it. MultivariateAPI.HOST must be set before
 * first use.
 */
package com.privitro.multivariate_core.network

import com.privitro.multivariate_core.MultivariateAPI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object NetworkManager {

    private val interceptor = HttpLoggingInterceptor()

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(interceptor)
        .build()

    init{
        // IS_LOG is read only once, when the object initializes. BODY logs headers and bodies of
        // both requests and responses.
        interceptor.level = if (MultivariateAPI.IS_LOG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    private val eventApi: EventAPI = Retrofit.Builder().client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(MultivariateAPI.HOST!!)
        .build().create(EventAPI::class.java)


    val networkAPI:EventAPI
        get() {
            return eventApi
        }
}
