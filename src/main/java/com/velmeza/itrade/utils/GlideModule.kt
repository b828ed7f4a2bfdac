package com.velmeza.itrade.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

fun loadImageWithGlide(context: Context, imageUrl: String?, imageView: ImageView, placeholderRes: Int, errorRes: Int) {
    // A null or empty URL shows the error drawable directly, without starting a request or showing
    // the placeholder.
    if (imageUrl.isNullOrEmpty()) {
        imageView.setImageResource(errorRes)
        return
    }
    
    // Ensure the image URL is absolute
    val fullImageUrl = if (imageUrl.startsWith("http")) {
        imageUrl
    } else if (imageUrl.startsWith("/")) {
        "https://app-backend.example$imageUrl"
    } else {
        "https://app-backend.example/assets/uploads/products/$imageUrl"
    }
    
    try {
        // GlideApp is generated from ITradeGlideModule at build time
        GlideApp.with(context)
            .load(fullImageUrl)
            .placeholder(placeholderRes)
            .error(errorRes)
            .into(imageView)
    } catch (e: NoClassDefFoundError) {
        // Plain Glide if the generated GlideApp class cannot be loaded at run time
        Glide.with(context)
            .load(fullImageUrl)
            .placeholder(placeholderRes)
            .error(errorRes)
            .into(imageView)
    }
}
