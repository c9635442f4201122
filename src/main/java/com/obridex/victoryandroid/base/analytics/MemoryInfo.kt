/*
 * Groups total, free and available memory counts, in bytes, into one value object.
 */
package com.obridex.victoryandroid.base.analytics

import androidx.annotation.Keep

@Keep
data class MemoryInfo(
    val totalMemoryBytes: Long,
    val freeMemoryBytes: Long,
    val availableMemoryBytes: Long
)
