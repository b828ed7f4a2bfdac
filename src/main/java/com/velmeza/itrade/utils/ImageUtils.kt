/*
 * Turns an image reference string into a decoded Bitmap, and scales bitmaps to fit a bounding box.
 * loadImageFromAnySource picks a path by prefix: inline data URIs go to loadBase64Image, strings
 * starting with http go straight to loadImageFromUrl, and anything else is first expanded into a
 * URL under BASE_URL. tryMultipleImageLoadingMethods wraps that entry point with one retry built
 * from the last path segment. Both suspend functions move the blocking network and decode work
 * onto Dispatchers.IO, and the exceptions caught along the way are logged and turned into a null
 * result.
 */
package com.velmeza.itrade.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageUtils {
    private const val TAG = "ImageUtils"
    /**
     * Root that relative paths and the fallback filename are appended to.
     */
    private const val BASE_URL = "https://shop.example/"
    /**
     * Used for both the connect and the read timeout, in milliseconds, as HttpURLConnection
     * expects.
     */
    private const val DEFAULT_TIMEOUT = 15000 // 15 seconds

    /**
     * Loads an image from any source (URL, base64, or relative server path)
     */
    suspend fun loadImageFromAnySource(
        context: Context?,
        imageSource: String?,
        cacheDir: String? = null
    ): Bitmap? = withContext(Dispatchers.IO) {
        // Null and empty input both return null before any URL is built or any network work
        // starts.
        if (imageSource.isNullOrEmpty()) {
            Log.d(TAG, "Image source is null or empty")
            return@withContext null
        }

        Log.d(TAG, "Loading image from: $imageSource")

        return@withContext try {
            when {
                // Order matters: the data-URI check runs first, and the http prefix also matches
                // https.
                imageSource.startsWith("data:image") -> loadBase64Image(imageSource)
                imageSource.startsWith("http") -> loadImageFromUrl(imageSource)
                else -> {
                    // Handle relative path or missing scheme
                    val cleanPath = if (imageSource.startsWith("/")) imageSource.substring(1) else imageSource
                    // Example: 'shoe.jpg' or '/shoe.jpg' gets the assets/uploads/products prefix,
                    // while 'assets/uploads/misc/a.png' already names its folder and is appended
                    // to the base unchanged.
                    val fullUrl = if (!cleanPath.contains("assets/uploads")) {
                        "$BASE_URL/assets/uploads/products/$cleanPath"
                    } else {
                        "$BASE_URL/$cleanPath"
                    }
                    Log.d(TAG, "Constructed URL: $fullUrl")
                    loadImageFromUrl(fullUrl)
                }
            }
        } catch (e: Exception) {
            // Catches anything thrown while choosing or building the URL; the two helpers already
            // catch their own errors and return null.
            Log.e(TAG, "Error loading image: ${e.message}", e)
            null
        }
    }

    private fun loadBase64Image(base64String: String): Bitmap? {
        return try {
            // Drops the data-URI header; if the marker is absent, substringAfter returns the whole
            // string, which is then decoded as is.
            val base64Data = base64String.substringAfter("base64,")
            val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
            // decodeByteArray returns null for bytes it cannot decode, so well-formed base64 that
            // is not an image also yields null.
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding base64 image: ${e.message}")
            null
        }
    }

    private fun loadImageFromUrl(urlString: String): Bitmap? {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection

            // Configure connection
            connection.connectTimeout = DEFAULT_TIMEOUT
            connection.readTimeout = DEFAULT_TIMEOUT
            connection.setRequestProperty("User-Agent", "VelmeZa-AndroidApp/1.0")
            connection.setRequestProperty("Accept", "image/*")

            // Get server response metadata
            val contentLength = connection.contentLength
            Log.d(TAG, "Image content length: $contentLength")

            // A non-positive length is only logged, since an unknown length is reported as -1, and
            // the download goes ahead regardless.
            if (contentLength <= 0) {
                Log.w(TAG, "Server returned invalid content length: $contentLength")
            }

            // Download image in chunks
            val inputStream = connection.inputStream
            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var bytesRead: Int

            // Reads until the stream signals its end with -1, copying only the filled part of each
            // 8 KB buffer.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }

            val imageData = outputStream.toByteArray()
            outputStream.close()
            inputStream.close()

            Log.d(TAG, "Successfully downloaded image data: ${imageData.size} bytes")

            // Verify we have valid image data
            if (imageData.isEmpty()) {
                Log.e(TAG, "Downloaded image data is empty")
                return null
            }

            // Decode bitmap
            val options = BitmapFactory.Options().apply {
                // First pass reads only the header: with inJustDecodeBounds the call fills
                // outWidth and outHeight without allocating pixels.
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

            // Non-positive dimensions mean the header could not be read as an image, so the full
            // decode is skipped.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                Log.e(TAG, "Invalid image dimensions: ${options.outWidth}x${options.outHeight}")
                return null
            }

            // The same options object is reused, so bounds mode must be switched off or the second
            // call would again return no bitmap.
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

        } catch (e: Exception) {
            Log.e(TAG, "Error loading image from URL: ${e.message}", e)
            return null
        } finally {
            // Runs on every exit, including the early null returns and the catch path.
            connection?.disconnect()
        }
    }

    /**
     * Tries multiple methods to load an image from the given URL
     */
    suspend fun tryMultipleImageLoadingMethods(context: Context?, imageUrl: String?): Bitmap? {
        return withContext(Dispatchers.IO) {
            if (imageUrl.isNullOrEmpty()) return@withContext null

            // Try standard loading first
            val bitmap = loadImageFromAnySource(context, imageUrl)
            if (bitmap != null) return@withContext bitmap

            // Try alternate URL format as a fallback
            Log.d(TAG, "Standard loading failed, trying alternatives...")
            val filename = imageUrl.split("/").last()
            val alternateUrl = "$BASE_URL/assets/uploads/products/$filename"

            Log.d(TAG, "Trying alternate URL: $alternateUrl")
            // Called directly, so this second attempt relies on the helper's own catch for
            // failures.
            loadImageFromUrl(alternateUrl)
        }
    }

    /**
     * Resize a bitmap to a target size while maintaining aspect ratio
     */
    fun resizeBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val aspectRatio = width.toFloat() / height.toFloat()

        val newWidth: Int
        val newHeight: Int

        // Width is clamped first, then height; a bitmap already inside both limits keeps its size,
        // so this never enlarges.
        if (width > maxWidth) {
            newWidth = maxWidth
            newHeight = (newWidth / aspectRatio).toInt()
        } else {
            newWidth = width
            newHeight = height
        }

        val finalWidth: Int
        val finalHeight: Int

        // Example: 2000x1000 with limits 800x300 gives a ratio of 2.0 and a first result of
        // 800x400; the height still exceeds 300, so the result is 600x300, with toInt truncating
        // any fraction.
        if (newHeight > maxHeight) {
            finalHeight = maxHeight
            finalWidth = (finalHeight * aspectRatio).toInt()
        } else {
            finalHeight = newHeight
            finalWidth = newWidth
        }

        // Passing true as the filter argument asks for bilinear filtering when scaling.
        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true)
    }
}
