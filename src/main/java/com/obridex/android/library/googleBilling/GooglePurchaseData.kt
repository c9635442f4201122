/*
 * Describes a purchase for Gson serialization, with SerializedName mapping each field to a
 * snake_case key and sending productId under subscription_plan_id.
 */
package com.obridex.android.library.googleBilling

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

@Keep
data class GooglePurchaseData(
    @SerializedName("payment_system")
    val paymentSystem: String = "google",
    @SerializedName("purchase_token")
    val purchaseToken: String,
    @SerializedName("subscription_plan_id")
    val productId: String,
    @SerializedName("package_name")
    val packageName: String,
    @SerializedName("order_id")
    val orderId: String? = null
) {
    companion object {
        /**
         * This has the same value as the paymentSystem default, but that default does not
         * reference this constant.
         */
        const val PAYMENT_SYSTEM_GOOGLE = "google"
    }
}
