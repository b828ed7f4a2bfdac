/*
 * Loads the product image bitmap from productImagePath through ImageUtils, and the result may be
 * null.
 */
package com.velmeza.itrade

import android.graphics.Bitmap
import com.velmeza.itrade.utils.ImageUtils

suspend fun MainActivity.loadProductImageBitmap(): Bitmap? =
    ImageUtils.loadImageFromAnySource(this, productImagePath)
