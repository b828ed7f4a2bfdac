/*
 * Keeps a SignalListener running inside a foreground service and turns its callbacks into
 * notification updates, status broadcasts and TradingActivity launches. Each start command reads
 * the API code and product fields from the intent, creates the single SignalListener or renames
 * the existing one, and passes the key to ApiService and to the listener. It then enters the
 * foreground, starts loading the images in the background and calls startListening. Signals arrive
 * through onNewSignal and failures through onError; a signal resets the error count, and the fifth
 * error without a signal in between stops the service. Every status change rebuilds the whole
 * notification from productName and the two bitmaps, so images that finish loading later appear at
 * the next update.
 */
package com.velmeza.itrade.services

import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.velmeza.itrade.MainActivity
import com.velmeza.itrade.R
import com.velmeza.itrade.TradingActivity
import com.velmeza.itrade.api.ApiService
import com.velmeza.itrade.api.SignalCallback
import com.velmeza.itrade.api.SignalListener
import com.velmeza.itrade.api.models.Signal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Service that runs in the background to listen for trading signals
 * and manages notifications
 */
class SignalListenerService : Service(), SignalCallback {

    companion object {
        /**
         * Only one listener is held, and it is shared by every instance because it lives in the
         * companion; setting a second one replaces the first, and it stays registered until
         * removeSignalUpdateListener is called.
         */
        private var signalUpdateListener: ((String) -> Unit)? = null
        /**
         * broadcastSignalUpdate sends this action with its status text under EXTRA_SIGNAL_INFO;
         * the stop and details actions below are set on the notification's button intents.
         */
        const val ACTION_SIGNAL_UPDATE = "com.velmeza.itrade.SIGNAL_UPDATE"
        const val EXTRA_SIGNAL_INFO = "signal_info"
        const val ACTION_STOP_SERVICE = "com.velmeza.itrade.STOP_SERVICE"
        const val ACTION_SHOW_DETAILS = "com.velmeza.itrade.SHOW_DETAILS"
        
        fun setSignalUpdateListener(listener: (String) -> Unit) {
            signalUpdateListener = listener
        }
        
        fun removeSignalUpdateListener() {
            signalUpdateListener = null
        }
    }
    
    private val TAG = "SignalListenerService"
    private val CHANNEL_ID = "trading_signals_channel"
    /**
     * startForeground and every notify call use this same ID, so each update replaces the
     * foreground notification instead of adding a new one.
     */
    private val NOTIFICATION_ID = 1001
    
    // Track API key for authentication
    private var apiCode: String? = null
    private var productId: Int = 0
    private var productName: String? = null
    private var productDescription: String? = null
    private var productImageUrl: String? = null
    private var productLogoUrl: String? = null
    /**
     * Both bitmaps stay null until the background load in loadProductImagesAsync finishes, and
     * they stay null if decoding fails, in which case the notification has no large icon.
     */
    private var productBitmap: Bitmap? = null
    private var logoBitmap: Bitmap? = null
    
    /**
     * Counts errors since the last signal. onNewSignal resets it to zero, so four errors, then a
     * signal, then four more never stops the service, while five errors in a row do.
     */
    private var apiErrorCount = 0
    private val MAX_ERROR_COUNT = 5
    private var lastErrorMessage = "" 
    
    private var signalListener: SignalListener? = null
    /**
     * Image loads run on the IO dispatcher, and onDestroy cancels this scope so that a load still
     * in flight stops with the service.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")
        
        createNotificationChannel()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service started")
        
        // Extract API key and other product info from intent if provided
        apiCode = intent?.getStringExtra("API_CODE")
        // Each start overwrites these fields. A null intent, which the system delivers when it
        // recreates a START_STICKY service, therefore clears the API code and the URLs and resets
        // productId to 0.
        productId = intent?.getIntExtra("PRODUCT_ID", 0) ?: 0
        // Blank names fall back to the default; for example "  " trims to "", fails takeIf, and
        // becomes "Trading Robot".
        val newProductName = intent?.getStringExtra("PRODUCT_NAME")?.trim()?.takeIf { it.isNotEmpty() } ?: "Trading Robot"
        productDescription = intent?.getStringExtra("PRODUCT_DESCRIPTION")
        productImageUrl = intent?.getStringExtra("PRODUCT_IMAGE")
        productLogoUrl = intent?.getStringExtra("PRODUCT_LOGO")
        
        Log.d(TAG, "Received intent with API Code: ${apiCode?.take(5)}***, Product ID: $productId, Product Name: '$newProductName', Description: '$productDescription', Image URL: '$productImageUrl', Logo URL: '$productLogoUrl'")
        
        // Both branches store the same value; the check only chooses which message is logged.
        if (productName != newProductName) {
            Log.d(TAG, "Product name changed from '$productName' to '$newProductName'")
            productName = newProductName
        } else {
            productName = newProductName
            Log.d(TAG, "Product name set to: '$productName'")
        }
        
        // Create SignalListener first
        if (signalListener == null) {
            Log.d(TAG, "Creating SignalListener with productName: '$productName'")
            // productName was just set from a non-null value, so the !! here and on the update
            // path cannot throw. The existing listener is reused across start commands, so only
            // one instance is ever created.
            signalListener = SignalListener(this, this, productName!!)
        } else {
            Log.d(TAG, "SignalListener already exists, updating productName to: '$productName'")
            signalListener?.updateProductName(productName!!)
        }
        
        // Update ApiService with the API key to maintain product info
        if (!apiCode.isNullOrEmpty()) {
            Log.d(TAG, "Setting API key: ${apiCode!!.take(5)}***, productName: '$productName'")
            // The key is pushed only when it is non-empty, so a start without an API code leaves
            // the key that ApiService already holds.
            ApiService.setApiKey(apiCode!!)
        }
        
        // Start in foreground to ensure service stays alive
        startForeground(NOTIFICATION_ID, createBasicNotification("Starting trading signal service for productName: '$productName'"))

        
        // Load product images immediately and update notification when done
        loadProductImagesAsync()
        
        // Start signal listener
        try {
            // Ensure API key is set
            if (!apiCode.isNullOrEmpty()) {
                // The try block covers setting the key and starting to listen; if either throws,
                // the catch below reports the error and calls stopSelf.
                signalListener?.setApiKey(apiCode!!)
                Log.d(TAG, "Successfully set API key on SignalListener, productName: '$productName'")
            }
            
            // Start the signal listener
            Log.d(TAG, "Starting signal listener for productName: '$productName'")
            signalListener?.startListening(5)
            
            val message = "Actively monitoring for trading signals for productName: '$productName'"
            updateNotification(message)
            broadcastSignalUpdate(message)
        } catch (e: Exception) {
            // START_STICKY is still returned after this failure path, so stopSelf ends this run
            // but the service can still be restarted later.
            Log.e(TAG, "Failed to start signal listener: ${e.message}, productName: '$productName'", e)
            updateNotification("Error: Signal service failed to start for productName: '$productName'")
            stopSelf()
        }
        
        // If the system restarts the service, it delivers a null intent, which leads to the
        // defaults described above.
        return START_STICKY // Service will be restarted if killed
    }
    
    private fun loadProductImagesAsync() {
        // Each start command launches a new load, cancelled when the service is destroyed.
        // Failures are only logged, and the notification is rebuilt either way once both attempts
        // finish.
        serviceScope.launch {
            Log.d(TAG, "Loading product images for productName: '$productName'")
            
            // Load product image
            if (!productImageUrl.isNullOrEmpty()) {
                try {
                    // For a data URI, everything after "base64," is decoded;
                    // "data:image/png;base64,AAAA" yields "AAAA". Without that marker,
                    // substringAfter returns the whole string. Invalid base64 makes decode throw,
                    // which is caught, and bytes that are not an image make decodeByteArray return
                    // null.
                    if (productImageUrl!!.startsWith("data:image")) {
                        // Handle base64 encoded image
                        val base64Data = productImageUrl!!.substringAfter("base64,")
                        val imageBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT)
                        productBitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                        Log.d(TAG, "Successfully loaded base64 product image, productName: '$productName'")
                    } else {
                        // Handle URL image
                        val url = java.net.URL(productImageUrl)
                        // decodeStream returns null when the response is not an image.
                        productBitmap = url.openConnection().getInputStream().use { android.graphics.BitmapFactory.decodeStream(it) }
                        Log.d(TAG, "Successfully loaded product image from URL: $productImageUrl, productName: '$productName'")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading product image: ${e.message}, productName: '$productName'")
                }
            } else {
                Log.w(TAG, "No product image URL provided, productName: '$productName'")
            }
            
            // Load product logo
            if (!productLogoUrl.isNullOrEmpty()) {
                try {
                    // The logo goes through the same data URI or URL handling as the product
                    // image, and it fails the same way, independently of it.
                    if (productLogoUrl!!.startsWith("data:image")) {
                        // Handle base64 encoded logo
                        val base64Data = productLogoUrl!!.substringAfter("base64,")
                        val imageBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT)
                        logoBitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                        Log.d(TAG, "Successfully loaded base64 product logo, productName: '$productName'")
                    } else {
                        // Handle URL logo
                        val url = java.net.URL(productLogoUrl)
                        // This blocking network read is acceptable here because the coroutine runs
                        // on Dispatchers.IO.
                        logoBitmap = url.openConnection().getInputStream().use { android.graphics.BitmapFactory.decodeStream(it) }
                        Log.d(TAG, "Successfully loaded product logo from URL: $productLogoUrl, productName: '$productName'")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading product logo: ${e.message}, productName: '$productName'")
                }
            } else {
                Log.w(TAG, "No product logo URL provided, productName: '$productName'")
            }
            
            // Update notification on main thread
            withContext(Dispatchers.Main) {
                // Because this runs after both loads, it replaces any status text shown in the
                // meantime, such as an error or a signal message, with the connected message.
                updateNotification("Connected and monitoring for trading signals for productName: '$productName'")
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null // This is a started service, not a bound service
    }

    override fun onDestroy() {
        Log.d(TAG, "Service destroyed, productName: '$productName'")
        
        // Stop the signal listener
        try {
            // The "stopped" broadcast is sent only if stopListening does not throw, because both
            // calls share the same try block.
            signalListener?.stopListening()
            broadcastSignalUpdate("Service stopped for productName: '$productName'")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping signal listener: ${e.message}, productName: '$productName'", e)
        }
        // The scope is cancelled after the listener stops, so no image load can rebuild the
        // notification once the service is gone.
        serviceScope.cancel()
        
        super.onDestroy()
    }
    
    // SignalCallback implementation
    
    override fun onNewSignal(signal: Signal) {
        // Any delivered signal counts as success and clears the run of consecutive errors that
        // onError counts.
        Log.d(TAG, "New signal received: ${signal.symbol} - ${signal.type}, comment='${signal.comment}', productName: '$productName'")

        // Reset error count on successful signal
        apiErrorCount = 0

        // Update notification and broadcast update
        val message = "New signal: ${signal.symbol} ${signal.type} at ${signal.price} for productName: '$productName'"
        updateNotification(message)
        broadcastSignalUpdate(message)

        // Show the trading activity with the signal
        try {
            // Launch the trading activity directly with the new signal
            val intent = Intent(this, TradingActivity::class.java).apply {
                // Pass signal data to the activity
                putExtra("SIGNAL_ID", signal.id)
                // The signal's fields travel as separate extras. FLAG_ACTIVITY_NEW_TASK is
                // required because the activity is started from a service context rather than from
                // an activity.
                putExtra("SYMBOL", signal.symbol)
                putExtra("TRADE_TYPE", signal.type)
                putExtra("ENTRY_PRICE", signal.price)
                putExtra("TAKE_PROFIT", signal.tp)
                putExtra("STOP_LOSS", signal.sl)
                putExtra("LOT_SIZE", signal.lots)
                putExtra("COMMENT", signal.comment)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Start the activity
            startActivity(intent)
            // Android 10 and later block activity starts from the background unless the app may draw
            // over other apps; without that, tapping the signal's notification opens the trade.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && !android.provider.Settings.canDrawOverlays(this)) {
                (getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).notify(NOTIFICATION_ID, createNotification(message).apply {
                    // Request code 2 keeps this PendingIntent apart from the ones using codes 0
                    // and 1. FLAG_UPDATE_CURRENT makes it carry the newest signal's extras. The
                    // next updateNotification rebuilds the notification so that a tap opens
                    // MainActivity again.
                    contentIntent = PendingIntent.getActivity(this@SignalListenerService, 2, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                })
            }
            
            Log.d(TAG, "Launched TradingActivity with signal ID=${signal.id}, productName: '$productName'")
        } catch (e: Exception) {
            Log.e(TAG, "Error launching trading activity: ${e.message}, productName: '$productName'", e)
            // An error here does not count toward the consecutive error limit; only onError
            // increments it.
            updateNotification("Error: Unable to process trading signal for productName: '$productName'")
        }
    }
    
    /**
     * Broadcast signal update to UI for logging
     */
    private fun broadcastSignalUpdate(signalInfo: String) {
        // The static listener runs synchronously on whichever thread delivered the callback, and
        // the broadcast goes to every receiver registered for ACTION_SIGNAL_UPDATE.
        Log.d(TAG, "Broadcasting signal update: $signalInfo, productName: '$productName'")
        // Call the static listener if available
        signalUpdateListener?.invoke(signalInfo)
        
        // Also send as broadcast intent for other components that might be listening
        val intent = Intent(ACTION_SIGNAL_UPDATE)
        intent.putExtra(EXTRA_SIGNAL_INFO, signalInfo)
        sendBroadcast(intent)
    }
    
    /**
     * The full message is kept in lastErrorMessage, but the notification shows at most 50
     * characters; a 60-character message shows its first 50 followed by "...".
     */
    override fun onError(message: String) {
        Log.e(TAG, "Signal listener error: $message, productName: '$productName'")
        apiErrorCount++
        
        lastErrorMessage = message
        
        // Update notification and broadcast error
        val errorMessage = "Signal service error: ${message.take(50)}${if (message.length > 50) "..." else ""} for productName: '$productName'"
        
        // On the fifth consecutive error, apiErrorCount reaches 5, which meets MAX_ERROR_COUNT.
        // stopSelf then leads to onDestroy, which sends one more "Service stopped" broadcast.
        if (apiErrorCount >= MAX_ERROR_COUNT) {
            // Too many consecutive errors, stop the service
            val stopMessage = "Signal service stopped due to $MAX_ERROR_COUNT repeated errors for productName: '$productName'"
            updateNotification(stopMessage)
            broadcastSignalUpdate(stopMessage)
            stopSelf()
        } else {
            updateNotification(errorMessage)
            broadcastSignalUpdate(errorMessage)
        }
    }
    
    private fun createNotificationChannel() {
        // Channels exist only on API 26 and later; older versions skip this step, and the builders
        // use the channel ID without it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = android.app.NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, "Trading Signals", importance).apply {
                description = "Notifications for trading signals and service status"
                setShowBadge(true)
                enableLights(true)
                enableVibration(true)
            }
            
            // Register the channel with the system
            val notificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // Registering a channel ID that already exists does not reset its importance or other
            // settings that the user has changed, so calling this on every onCreate is harmless.
            notificationManager.createNotificationChannel(channel)
            Log.d(TAG, "Created notification channel, productName: '$productName'")
        }
    }
    
    /**
     * Creates a basic notification for foreground service requirement
     */
    private fun createBasicNotification(contentText: String): android.app.Notification {
        // This minimal notification is used only for the initial startForeground call, before any
        // images exist; later updates switch to createNotification, which adds the action buttons
        // and the large icon.
        val pendingIntent = PendingIntent.getActivity(
            this, 
            0, 
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Build a basic notification
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(productName ?: "AutoForex - Trading Automation")
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSubText("powered by AutoForex")
            .build()
    }
    
    /**
     * Builds the full notification: tapping it opens MainActivity, Stop sends ACTION_STOP_SERVICE
     * as a broadcast to NotificationActionReceiver, and View Details opens MainActivity with
     * ACTION_SHOW_DETAILS. Request code 1 keeps the details intent separate from the plain
     * MainActivity intent.
     */
    private fun createNotification(contentText: String): android.app.Notification {
        Log.d(TAG, "Creating notification with content: $contentText, productName: '$productName'")
        
        // Create an intent to open the app when notification is tapped
        val pendingIntent = PendingIntent.getActivity(
            this, 
            0, 
            Intent(this, com.velmeza.itrade.MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Create stop button action
        val stopIntent = Intent(this, com.velmeza.itrade.utils.NotificationActionReceiver::class.java).apply {
            action = ACTION_STOP_SERVICE
        }
        val stopPendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Create details button action
        val detailsIntent = Intent(this, com.velmeza.itrade.MainActivity::class.java).apply {
            action = ACTION_SHOW_DETAILS
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val detailsPendingIntent = PendingIntent.getActivity(
            this,
            1,
            detailsIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Build the notification
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(productName ?: "AutoForex - Trading Automation")
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true) // Makes the notification non-dismissible
            .setAutoCancel(false) // Prevent auto-dismissal when tapped
            .setSubText("powered by AutoForex")
            .addAction(R.drawable.ic_stop, "Stop", stopPendingIntent)
            .addAction(R.drawable.ic_details, "View Details", detailsPendingIntent)
        
        // Set the large icon; the logo takes precedence over the product image
        productBitmap?.let { bitmap ->
            builder.setLargeIcon(bitmap)
        }
        
        // If only the product image loaded, it remains the large icon; if neither image loaded, no
        // large icon is set.
        logoBitmap?.let { bitmap ->
            builder.setLargeIcon(bitmap)
        }
        
        return builder.build()
    }
    
    /**
     * Updates the notification with the specified content text
     */
    internal fun updateNotification(contentText: String) {
        // Callers elsewhere in the module can use this internal function. Each call rebuilds the
        // notification from scratch, so changes made directly to a posted notification, such as
        // the TradingActivity tap intent, last only until the next update.
        val notificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val notification = createNotification(contentText)
        notificationManager.notify(NOTIFICATION_ID, notification)
        Log.d(TAG, "Updated notification with content: $contentText, productName: '$productName'")
    }
}
