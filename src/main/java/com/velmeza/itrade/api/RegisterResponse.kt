package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName

/**
 * Reply of register_user.php; userId is set when registration succeeded.
 */
data class RegisterResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("user_id")
    val userId: Int? = null,
    @SerializedName("error")
    val error: String? = null
)
