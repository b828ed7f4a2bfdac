/*
 * Gson-mapped reply carrying a success flag, a list of Signal objects and an optional error
 * message.
 */
package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName
import com.velmeza.itrade.api.models.Signal

data class SignalsResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("signals")
    val signals: List<Signal>,
    
    @SerializedName("error")
    val error: String? = null
)
