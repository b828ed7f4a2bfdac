/*
 * Request body that Gson serializes to JSON with the keys userId, expiryDate and apiKey.
 */
package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName

data class SubscriptionRequest(
    @SerializedName("userId")
    val userId: Int,
    @SerializedName("expiryDate")
    val expiryDate: Long,
    @SerializedName("apiKey")
    val apiKey: String = "new_api_key_12345"
)
