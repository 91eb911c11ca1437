package com.privitro.multivariate_core

import android.util.Log

/**
 * Writes debug lines under the tag "MultivariateSDK", only while MultivariateAPI.IS_LOG is true.
 */
object Logger {
    fun d(msg: String) {
        if (MultivariateAPI.IS_LOG) {
            Log.d("MultivariateSDK", msg)
        }
    }
}
