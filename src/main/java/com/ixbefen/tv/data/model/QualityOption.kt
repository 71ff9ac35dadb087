/*
 * A quality type with an optional size, which defaults to null.
 */
package com.ixbefen.tv.data.model

data class QualityOption(
    val type: String,
    val size: String? = null
)
