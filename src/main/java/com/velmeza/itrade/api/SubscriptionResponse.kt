/*
 * Reply parsed by Gson holding a success flag, a message and an optional error string.
 */
package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName

data class SubscriptionResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("error")
    val error: String? = null
)
