package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName

/**
 * Body of register_user.php. A missing mentor ID is sent as null.
 */
data class RegisterRequest(
    @SerializedName("name")
    val name: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("mentor_id")
    val mentorId: String?,
    @SerializedName("api_key")
    val apiKey: String
)
