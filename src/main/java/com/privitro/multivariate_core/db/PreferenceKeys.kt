/*
 * Defines typed string keys for a Preferences DataStore: ad ID, traffic source and fcm token.
 */
package com.privitro.multivariate_core.db

import androidx.datastore.preferences.core.stringPreferencesKey

object PreferenceKeys {
    val AD_ID = stringPreferencesKey("google_ad_id")
    val REFERRAL = stringPreferencesKey("traffic_source")
    val FCM_TOKEN = stringPreferencesKey("fcm_token")
}
