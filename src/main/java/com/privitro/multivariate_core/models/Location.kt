/*
 * Immutable record of five nullable strings with no defaults, so every field must be passed, even
 * as null.
 */
package com.privitro.multivariate_core.models

data class Location(
    val city: String?,
    val state: String?,
    val country: String?,
    val continent: String?,
    val sub_continent: String?
)
