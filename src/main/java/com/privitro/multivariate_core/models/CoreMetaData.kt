/*
 * Holds one mutable, optional id, with equality and copy from the data class.
 */
package com.privitro.multivariate_core.models

data class CoreMetaData(var id: String? = null)
