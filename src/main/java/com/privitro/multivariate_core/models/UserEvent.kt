package com.privitro.multivariate_core.models

/**
 * value is required and non-null of any type; JvmOverloads gives Java callers constructors that
 * omit key and type.
 */
data class UserEvent @JvmOverloads constructor(
    val key: String? = null,
    val value: Any,
    val type: String? = null
)

/**
 * User.events holds UserEvent under this name.
 */
typealias Event = UserEvent
