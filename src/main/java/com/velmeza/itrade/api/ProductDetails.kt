package com.velmeza.itrade.api

import com.google.gson.annotations.SerializedName

/**
 * A product as the get_product_* endpoints return it. Image and logo may be relative paths; the
 * performance figures are percentages.
 */
data class ProductDetails(
    @SerializedName("product_id")
    val productId: Int? = null,
    @SerializedName("product_name")
    val productName: String? = null,
    @SerializedName("product_description")
    val productDescription: String? = null,
    @SerializedName("product_image")
    val productImage: String? = null,
    @SerializedName("product_logo")
    val productLogo: String? = null,
    @SerializedName("platform")
    val platform: String? = null,
    @SerializedName("signal_performance")
    val signalPerformance: Int? = null,
    @SerializedName("robot_performance")
    val robotPerformance: Int? = null
)
