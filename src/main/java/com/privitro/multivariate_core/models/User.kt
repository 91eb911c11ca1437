/*
 * Gathers a user's identifiers, install and referrer timestamps, and history lists into one
 * mutable record that can be built empty and filled in later.
 */
package com.privitro.multivariate_core.models

/**
 * Every field defaults to null, and the lists stay null until they are assigned, so callers must
 * null-check them before adding entries.
 */
data class User (
   var pseudo_id: String? = null,
   var traffic_source: String? = null,
   var ad_id: String? = null,
   var latest_firebase_pseudo_id: String? = null,
   var referrer_click_timestamp_seconds: String? = null,
   var install_begin_timestamp_seconds: String? = null,
   var referrer_click_timestamp_server_seconds: String? = null,
   var install_begin_timestamp_server_second: String? = null,
   var logs: MutableList<Log>? = null,
   var events: MutableList<Event>? = null,
   var sessions: MutableList<Session>? = null,
   var info: MutableList<Info>? = null
)
