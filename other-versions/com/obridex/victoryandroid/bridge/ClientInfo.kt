/*
 * Holds a device's and app's identity strings and turns them into a JSON string through the shared
 * JsonConverter adapter.
 */
package com.obridex.victoryandroid.bridge

import androidx.annotation.Keep

import f1.JsonConverter

@Keep
data class ClientInfo(
    val architecture: String,
    val platform: String,
    val platformVersion: String,
    val version: String,
    val deviceModel: String,
    val deviceName: String,
    val deviceUUID: String
) {
    fun asJson(): String {
        return JsonConverter.adapter.toJson(this)
    }
}
