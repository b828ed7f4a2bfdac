/*
 * Applies loaded product details to the activity's fields and header text, falling back to
 * defaults, then builds image and logo paths, loads them and refreshes account info.
 */
package com.velmeza.itrade

import android.util.Log
import com.velmeza.itrade.api.ProductDetails

suspend fun MainActivity.applyLoadedProductDetails(details: ProductDetails?) =
    details?.let {
        productId = it.productId ?: 0
        productName = it.productName ?: productName ?: "Trading Robot"
        productDescription = it.productDescription
        productImageUrl = it.productImage
        productLogoUrl = it.productLogo
        productPlatform = it.platform ?: "MT5"

        robotName.text = productName
        appTitle.text = productName
        strategyBadge.text = it.productDescription ?: "Trading Strategy"

        productImagePath = constructImagePath(it.productImage)
        productLogoPath = constructImagePath(it.productLogo)
        Log.d(TAG, "Product Image Path: $productImagePath")
        Log.d(TAG, "Product Logo Path: $productLogoPath")
        loadProductImages()

        updateAccountInfo()
    }
