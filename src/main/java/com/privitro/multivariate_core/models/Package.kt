/*
 * Mutable record whose id, timestamp and users list all start as null until they are set.
 */
package com.privitro.multivariate_core.models

data class Package(
    var package_id: String? = null,
    var time_stamp: String? = null,
    var users: List<User>? = null
)
