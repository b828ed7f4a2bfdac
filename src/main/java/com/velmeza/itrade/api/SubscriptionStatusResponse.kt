/*
 * Subscription status reply; Gson maps the snake_case keys is_active and subscription_expiry onto
 * camelCase fields, and the expiry stays an optional string.
 */
package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName

data class SubscriptionStatusResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("is_active")
    val isActive: Boolean,
    @SerializedName("subscription_expiry")
    val subscriptionExpiry: String? = null,
    @SerializedName("error")
    val error: String? = null
)
