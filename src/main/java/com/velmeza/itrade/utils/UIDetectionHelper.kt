/*
 * Mirrors the device screen into an ImageReader through a MediaProjection and reports named screen
 * rectangles to a UIDetectionCallback. Construction starts a background handler thread and reads
 * the screen size. startScreenCapture, given the user's capture consent result, wires frames to
 * that thread. Each frame flows through processScreenCapture, imageToBitmap and detectUIElements,
 * which refills the shared detectedElements map and hands it to the callback. Buy and sell buttons
 * are located by sampling colors, input fields get fixed rectangles, and stopScreenCapture tears
 * everything down in order.
 */
package com.velmeza.itrade.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

class UIDetectionHelper(private val context: Context, private val callback: UIDetectionCallback) {
    private val TAG = "UIDetectionHelper"

    /**
     * onUIElementsDetected runs on the background handler thread, while onDetectionError is raised
     * from startScreenCapture on the caller's thread.
     */
    interface UIDetectionCallback {
        fun onUIElementsDetected(elements: Map<String, Rect>)
        fun onDetectionError(message: String)
    }

    private var mediaProjectionManager: MediaProjectionManager? = null
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    /**
     * Set once in init from the default display and used to size both the reader and the virtual
     * display.
     */
    private var screenDensity: Int
    private var screenWidth: Int
    private var screenHeight: Int
    private val handler: Handler
    /**
     * Reused for every frame and cleared at the start of each detection pass.
     */
    private val detectedElements = mutableMapOf<String, Rect>()

    init {
        val handlerThread = HandlerThread("UIDetectionThread")
        handlerThread.start()
        // The handler's looper belongs to the new thread, so image callbacks and detection run off
        // the caller's thread.
        handler = Handler(handlerThread.looper)

        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
        screenDensity = metrics.densityDpi
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels

        mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    fun startScreenCapture(resultCode: Int, data: Intent) {
        try {
            // resultCode and data must be the result of the system screen-capture consent request;
            // a null projection is reported and capture is not started.
            mediaProjection = mediaProjectionManager?.getMediaProjection(resultCode, data)
            if (mediaProjection == null) {
                callback.onDetectionError("Unable to get media projection")
                return
            }

            // Full-screen RGBA frames with at most 2 images held at once.
            imageReader = ImageReader.newInstance(
                screenWidth,
                screenHeight,
                PixelFormat.RGBA_8888,
                2
            )

            // Auto-mirror copies the default display onto this virtual display, which renders into
            // the reader's surface.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "ScreenCapture",
                screenWidth,
                screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader?.surface,
                null,
                handler
            )

            imageReader?.setOnImageAvailableListener({ reader ->
                val image = reader.acquireLatestImage()
                if (image != null) {
                    processScreenCapture(image)
                    // Closing returns the buffer to the reader; with only 2 slots, unclosed images
                    // would stop further frames. processScreenCapture catches its own exceptions,
                    // so this line is reached.
                    image.close()
                }
            }, handler)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting screen capture: ${e.message}")
            callback.onDetectionError("Error starting screen capture: ${e.message}")
        }
    }

    private fun processScreenCapture(image: Image) {
        try {
            val bitmap = imageToBitmap(image)
            detectUIElements(bitmap)
            // A new bitmap is created per frame, so recycling frees its pixel memory right away.
            bitmap.recycle()
        } catch (e: Exception) {
            Log.e(TAG, "Error processing screen capture: ${e.message}")
        }
    }

    private fun imageToBitmap(image: Image): Bitmap {
        val planes = image.planes
        val buffer = planes[0].buffer
        val pixelStride = planes[0].pixelStride
        val rowStride = planes[0].rowStride
        // For example, width 1080, pixelStride 4 and rowStride 4352 give rowPadding 32.
        val rowPadding = rowStride - pixelStride * image.width

        val bitmap = Bitmap.createBitmap(
            image.width + rowPadding / pixelStride,
            image.height,
            Bitmap.Config.ARGB_8888
        )
        bitmap.copyPixelsFromBuffer(buffer)
        return bitmap
    }

    private fun detectUIElements(bitmap: Bitmap) {
        // Clearing first makes the map reflect only the current frame.
        detectedElements.clear()

        // Buy and sell buttons are located by their color
        detectButtonByColor(bitmap, Color.GREEN, "buy_button")?.let {
            detectedElements["buy_button"] = it
        }
        detectButtonByColor(bitmap, Color.RED, "sell_button")?.let {
            detectedElements["sell_button"] = it
        }
        // Input fields are added unconditionally.
        detectInputFields(bitmap)

        // Because detectInputFields always adds two entries, this check always passes. The
        // callback receives the shared map itself, which the next frame clears and refills on the
        // same thread.
        if (detectedElements.isNotEmpty()) {
            callback.onUIElementsDetected(detectedElements)
        }
    }

    private fun detectButtonByColor(bitmap: Bitmap, targetColor: Int, elementName: String): Rect? {
        val width = bitmap.width
        val height = bitmap.height
        // Mins start at the far edges and maxes at 0, so the first match sets all four.
        var minX = width
        var minY = height
        var maxX = 0
        var maxY = 0
        var found = false

        // Sample every 10th pixel in both directions for colors close to the target
        for (y in 0 until height step 10) {
            for (x in 0 until width step 10) {
                val pixel = bitmap.getPixel(x, y)
                if (isColorSimilar(pixel, targetColor)) {
                    minX = minOf(minX, x)
                    minY = minOf(minY, y)
                    maxX = maxOf(maxX, x)
                    maxY = maxOf(maxY, y)
                    found = true
                }
            }
        }

        // The box spans every matching sample, so separate areas of the same color merge into one
        // rectangle.
        return if (found) {
            // Padding to ensure element is fully captured
            val padding = 10
            // Matches spanning x 100–300 and y 500–560 give Rect(90, 490, 310, 570), clamped to
            // the bitmap edges.
            Rect(
                maxOf(0, minX - padding),
                maxOf(0, minY - padding),
                minOf(width, maxX + padding),
                minOf(height, maxY + padding)
            )
        } else null
    }

    private fun isColorSimilar(color1: Int, color2: Int): Boolean {
        val r1 = Color.red(color1)
        val g1 = Color.green(color1)
        val b1 = Color.blue(color1)
        val r2 = Color.red(color2)
        val g2 = Color.green(color2)
        val b2 = Color.blue(color2)
        // Euclidean RGB distance that ignores alpha; against green (0,255,0), a pixel (30,230,20)
        // gives √1925 ≈ 43.9, which counts as similar.
        val distance = Math.sqrt(
            ((r1 - r2) * (r1 - r2) + (g1 - g2) * (g1 - g2) + (b1 - b2) * (b1 - b2)).toDouble()
        )
        return distance < 50 // Tolerance for color similarity
    }

    private fun detectInputFields(bitmap: Bitmap) {
        // Input fields are assumed at fixed screen positions
        detectedElements["symbol_search"] = Rect(50, 100, 200, 150)
        detectedElements["volume_input"] = Rect(300, 400, 450, 450)
    }

    fun stopScreenCapture() {
        try {
            // Detaching the listener first keeps frames from being processed during teardown.
            imageReader?.setOnImageAvailableListener(null, null)
            // The display is released before the projection stops and the reader's surface closes.
            virtualDisplay?.release()
            mediaProjection?.stop()
            imageReader?.close()
            virtualDisplay = null
            mediaProjection = null
            imageReader = null
            // Drops any frame work still queued on the handler.
            handler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping screen capture: ${e.message}")
        }
    }
}
