package com.obridex.android.library.googleBilling

import com.google.gson.annotations.SerializedName as FieldName

import androidx.annotation.Keep

/**
 * productId is tagged subscription_plan_id. paymentSystem defaults to the same literal as
 * PAYMENT_SYSTEM_GOOGLE.
 */
@Keep
data class GooglePurchaseData(
    @FieldName("payment_system")
    val paymentSystem: String = "google",
    @FieldName("purchase_token")
    val purchaseToken: String,
    @FieldName("subscription_plan_id")
    val productId: String,
    @FieldName("package_name")
    val packageName: String,
    @FieldName("order_id")
    val orderId: String? = null
) {
    companion object {
        const val PAYMENT_SYSTEM_GOOGLE = "google"
    }
}
