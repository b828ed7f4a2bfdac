package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName

/**
 * Reply of get_product_images; images holds absolute image URLs.
 */
data class ProductImagesResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("product_name")
    val productName: String? = null,
    @SerializedName("images")
    val images: List<String>? = null,
    @SerializedName("error")
    val error: String? = null
)
