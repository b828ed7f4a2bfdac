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
        // Using GlideApp (after annotation processor runs)
        GlideApp.with(context)
            .load(fullImageUrl)
            .placeholder(placeholderRes)
            .error(errorRes)
            .into(imageView)
    } catch (e: NoClassDefFoundError) {
        // Fallback to regular Glide if GlideApp doesn't exist yet
        Glide.with(context)
            .load(fullImageUrl)
            .placeholder(placeholderRes)
            .error(errorRes)
            .into(imageView)
    }
}
