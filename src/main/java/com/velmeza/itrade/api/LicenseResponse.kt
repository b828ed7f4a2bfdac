package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Reply of validate_license. expiryDate is parsed with ApiService's Gson date format; null means
 * the licence has no expiry.
 */
data class LicenseResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("product_name")
    val productName: String? = null,
    @SerializedName("product_id")
    val productId: Int? = null,
    @SerializedName("api_code")
    val apiCode: String? = null,
    @SerializedName("expiry_date")
    val expiryDate: Date? = null,
    @SerializedName("error")
    val error: String? = null
)
