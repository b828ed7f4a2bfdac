/*
 * Loads the product logo bitmap from productLogoPath through ImageUtils, and the result may be
 * null.
 */
package com.velmeza.itrade

import android.graphics.Bitmap
import com.velmeza.itrade.utils.ImageUtils

suspend fun MainActivity.loadProductLogoBitmap(): Bitmap? =
    ImageUtils.loadImageFromAnySource(this, productLogoPath)
