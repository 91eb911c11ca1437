/*
 * Describes a device as read-only optional strings: build details, app and SDK versions, language,
 * carrier and IP address. Every field defaults to null, so callers name only the values they know.
 */
package com.privitro.multivariate_core.models

/**
 * Parameter order fixes positional construction and the componentN functions, so inserting a field
 * shifts every later position.
 */
data class Device(val sdk_version: String? = null,
                  val app_version: String? = null,
                  val manufacturer: String? = null,
                  val model_name: String? = null,
                  val build_host: String? = null,
                  val ip_address: String? = null,
                  val build_board: String? = null,
                  val language: String? = null,
                  val carrier: String? = null,
                  val os: String? = null,
                  val mv_version: String? = null,
                  val build_id: String? = null,
                  val bootloader: String? = null,
                  val brand: String? = null,
                  val device: String? = null,
                  val fingerprint: String? = null,
                  val hardware: String? = null,
                  val product: String? = null,
                  val tag: String? = null,
                  val type: String? = null,
                  val user: String? = null)
