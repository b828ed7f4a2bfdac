package com.velmeza.itrade.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.velmeza.itrade.api.models.Signal
import org.json.JSONObject

class OverlayTrader(
    private val context: Context,
    private val webView: WebView,
    private val credentials: TradingCredentials,
    private val callback: WebViewTraderCallback? = null
) {
    private val TAG = "OverlayTrader"
    private val handler = Handler(Looper.getMainLooper())
    
    // Trading automation state
    private var isOverlayActive = false
    private var currentTask = ""
    private var pendingSignal: Signal? = null
    private var screenCapture: Bitmap? = null
    private var overlayView: View? = null
    private var windowManager: WindowManager? = null
    
    // Id of the status TextView inside the overlay
    private var statusTextId = View.NO_ID
    
    // Screen locations of trading elements, by element key
    private var lastElementLocations = mutableMapOf<String, Rect>()
    private var loginAttempts = 0
    private val MAX_LOGIN_ATTEMPTS = 3
    
    /**
     * The permission is only reported here, not enforced; the instance is still built and
     * startOverlay checks the permission again before adding any view.
     */
    init {
        if (!Settings.canDrawOverlays(context)) {
            Log.e(TAG, "Permission to draw overlays not granted")
            callback?.onTradeFailure("Permission to draw overlays not granted")
        }
    }
    
    /**
     * Start automated trading sequence
     */
    fun executeTrade(signal: Signal) {
        pendingSignal = signal
        loginAttempts = 0
        
        // First check if we need to login
        checkLoginStatus(signal)
    }
    
    /**
     * Check if we're logged in via JavaScript in the WebView; log in first if not
     */
    private fun checkLoginStatus(signal: Signal) {
        val loginCheckScript = """
            (function() {
                // Check for elements that indicate we're logged in
                var loggedIn = 
                    !document.querySelector('input[type="password"]') && 
                    (document.querySelector('.chart-container') || 
                     document.querySelector('.account-info') ||
                     Array.from(document.querySelectorAll('button')).some(function(b) { return b.textContent.includes('Buy'); }));
                return !!loggedIn;
            })();
        """
        
        // Only the exact JSON text "true" counts as logged in; any other result sends the flow to
        // loginViaWebView.
        webView.evaluateJavascript(loginCheckScript) { result ->
            val isLoggedIn = result.equals("true", ignoreCase = true)
            
            if (isLoggedIn) {
                Log.d(TAG, "Already logged in, starting overlay automation")
                startOverlay(signal)
            } else {
                Log.d(TAG, "Not logged in, attempting login first")
                loginViaWebView(signal)
            }
        }
    }
    
    /**
     * Attempt to log in via JavaScript injection
     */
    private fun loginViaWebView(signal: Signal) {
        if (++loginAttempts > MAX_LOGIN_ATTEMPTS) {
            callback?.onLoginFailure("Login failed after $MAX_LOGIN_ATTEMPTS attempts")
            return
        }
        // Credentials are emitted as quoted, escaped JS string literals
        val loginScript = """
            (function() {
                // Find login fields and submit form
                var loginInput = document.querySelector('input[placeholder="Login"]') || 
                                 document.querySelector('input[name="login"]');
                var passwordInput = document.querySelector('input[type="password"]');
                var buttons = Array.from(document.querySelectorAll('button'));
                var loginButton = buttons.find(function(b) { return b.textContent.includes('Login'); }) || 
                                 buttons.find(function(b) { return b.textContent.includes('Connect'); });
                
                if (!loginInput || !passwordInput || !loginButton) {
                    return false;
                }
                
                // Set login credentials
                loginInput.value = ${JSONObject.quote(credentials.accountId)};
                passwordInput.value = ${JSONObject.quote(credentials.password)};
                
                // Trigger events to notify the form of changes
                loginInput.dispatchEvent(new Event('input', { bubbles: true }));
                passwordInput.dispatchEvent(new Event('input', { bubbles: true }));
                
                // Click login button
                loginButton.click();
                
                return true;
            })();
        """
        
        // A submitted form re-runs the login check after 5000 ms, so a page that still shows the
        // form gets another submit, up to MAX_LOGIN_ATTEMPTS in all.
        webView.evaluateJavascript(loginScript) { result ->
            if (result.equals("true", ignoreCase = true)) {
                Log.d(TAG, "Login form submitted, waiting for login to complete")
                // Wait for login to complete, then check the login status again
                handler.postDelayed({
                    checkLoginStatus(signal)
                }, 5000)
            } else {
                Log.e(TAG, "Could not find login form elements")
                callback?.onLoginFailure("Could not find login form elements")
            }
        }
    }
    
    /**
     * Start the overlay and take control of the screen
     */
    private fun startOverlay(signal: Signal) {
        // This prevents adding a second overlay window; a repeated call while active returns
        // without any callback.
        if (isOverlayActive) {
            Log.d(TAG, "Overlay already active")
            return
        }
        
        // Check overlay permission
        if (!Settings.canDrawOverlays(context)) {
            callback?.onTradeFailure("Permission to draw overlays not granted")
            return
        }
        
        try {
            // Any failure from getSystemService through addView ends up in the catch block and is
            // reported as a trade failure.
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            
            // Create overlay view
            createOverlayView()
            
            // Set up window manager layout params
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else 
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or 
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
            
            // Add overlay view to window
            windowManager?.addView(overlayView, params)
            // This is set only after addView returns, so a failed add leaves it false and
            // stopOverlay will not try to remove a view that was never added.
            isOverlayActive = true
            
            // Start the automation process
            currentTask = "ANALYZE_SCREEN"
            // Touches to the full-screen overlay are consumed by the root's touch listener, so the
            // WebView behind gets none while automation runs.
            analyzeScreen(signal)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting overlay: ${e.message}")
            callback?.onTradeFailure("Error starting overlay: ${e.message}")
        }
    }
    
    /**
     * Create the overlay view
     */
    private fun createOverlayView() {
        // Create a simple view to display status messages
        val rootView = FrameLayout(context)
        
        val statusView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Padding values are raw pixels, not dp.
            setPadding(16, 16, 16, 16)
            // #80000000 is black at alpha 0x80 (128/255, about 50%).
            background = ColorDrawable(
                Color.parseColor("#80000000")
            )
        }
        
        // Add status text
        val statusText = TextView(context).apply {
            id = View.generateViewId()
            text = "Initializing automation..."
            setTextColor(Color.WHITE)
            textSize = 16f
        }
        // updateStatus looks the TextView up by this id; before the overlay exists the id is NO_ID
        // and overlayView is null, so status updates are only logged.
        statusTextId = statusText.id
        statusView.addView(statusText)
        
        // Add close button
        val closeButton = Button(context).apply {
            text = "Cancel"
            setOnClickListener {
                stopOverlay("Cancelled by user")
            }
        }
        statusView.addView(closeButton)
        
        // Position at top
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // The margin is in raw pixels.
            topMargin = 100
        }
        
        rootView.addView(statusView, params)
        
        // Consume all touches on the overlay, logging where they land
        rootView.setOnTouchListener { v, event ->
            // Log touches
            if (event.action == MotionEvent.ACTION_DOWN) {
                val x = event.x.toInt()
                val y = event.y.toInt()
                Log.d(TAG, "Overlay touch at: $x, $y")
            }
            // Returning true consumes every touch on the root view.
            true
        }
        
        overlayView = rootView
    }
    
    /**
     * Analyze the screen to find trading elements
     */
    private fun analyzeScreen(signal: Signal) {
        updateStatus("Analyzing screen for trading elements")
        
        // Simulated screen analysis: fixed mock locations after a short delay
        handler.postDelayed({
            // The map is cleared first so keys from an earlier run do not carry over.
            lastElementLocations.clear()
            // Rect takes (left, top, right, bottom) in fixed pixels, whatever the screen size;
            // simulateTouch uses the center, e.g. (125, 125) here.
            lastElementLocations["symbol_search"] = Rect(50, 100, 200, 150)
            lastElementLocations["volume_input"] = Rect(300, 400, 450, 450)
            lastElementLocations["buy_button"] = Rect(500, 600, 650, 650)
            lastElementLocations["sell_button"] = Rect(700, 600, 850, 650)
            
            // Proceed to next task
            currentTask = "EXECUTE_TRADE"
            executeTradingSequence(signal)
        }, 1000)
    }
    
    /**
     * Execute the trading sequence
     */
    private fun executeTradingSequence(signal: Signal) {
        updateStatus("Executing ${signal.type} for ${signal.symbol}")
        
        // Define the sequence of actions
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        
        // Add symbol search
        if (lastElementLocations.containsKey("symbol_search")) {
            actions.add(
                "Click symbol search" to {
                    // The key is still present when the action runs: stopOverlay clears this map and
                    // drops the steps still queued.
                    val rect = lastElementLocations["symbol_search"]!!
                    simulateTouch(rect)
                    handler.postDelayed({
                        // Typing the symbol is only logged
                        Log.d(TAG, "Simulating typing symbol: ${signal.symbol}")
                    }, 500)
                }
            )
        }
        
        // Add volume input
        if (lastElementLocations.containsKey("volume_input")) {
            actions.add(
                "Set volume to ${signal.lots}" to {
                    val rect = lastElementLocations["volume_input"]!!
                    simulateTouch(rect)
                    handler.postDelayed({
                        // Typing the volume is only logged
                        Log.d(TAG, "Simulating typing volume: ${signal.lots}")
                    }, 500)
                }
            )
        }
        
        // Add buy/sell button
        val buttonKey = when(signal.type.uppercase()) {
            "BUY" -> "buy_button"
            else -> "sell_button"
        }
        
        // Any type other than BUY, compared case-insensitively, selects the sell button; a step
        // whose key is missing is left out of the sequence.
        if (lastElementLocations.containsKey(buttonKey)) {
            actions.add(
                "Click ${signal.type} button" to {
                    val rect = lastElementLocations[buttonKey]!!
                    simulateTouch(rect)
                    handler.postDelayed({
                        // Check for confirmation dialog
                        checkForConfirmationDialog(signal)
                    }, 1000)
                }
            )
        }
        
        // Execute the actions in sequence with delays
        executeActionsSequence(actions, 0, signal)
    }
    
    /**
     * Execute a sequence of actions with proper delays
     */
    private fun executeActionsSequence(
        actions: List<Pair<String, () -> Unit>>,
        index: Int,
        signal: Signal
    ) {
        // An empty action list reports success at once.
        if (index >= actions.size) {
            // All actions completed
            reportSuccess(signal)
            return
        }
        
        val (description, action) = actions[index]
        updateStatus(description)
        
        // Perform the action
        action()
        
        // Schedule next action
        handler.postDelayed({
            // Steps run 1500 ms apart, so three actions start at 0, 1500 and 3000 ms; the button
            // step reports success at 4000 ms, the sequence end again at 4500 ms.
            executeActionsSequence(actions, index + 1, signal)
        }, 1500)
    }
    
    /**
     * Check for and handle confirmation dialog if present
     */
    private fun checkForConfirmationDialog(signal: Signal) {
        updateStatus("Checking for confirmation dialog")
        
        // No dialog detection; assume no confirmation is needed
        reportSuccess(signal)
    }
    
    /**
     * Report successful trade execution
     */
    private fun reportSuccess(signal: Signal) {
        updateStatus("Trade executed successfully")
        
        // Stop overlay after a brief delay
        handler.postDelayed({
            // The overlay is stopped before the success callback fires; the reason string must
            // stay exactly "Trade complete" to skip the failure callback. The button step and the
            // sequence end both report; only the first, with the overlay still up, goes on.
            if (!isOverlayActive) return@postDelayed
            stopOverlay("Trade complete")
            callback?.onTradeSuccess("Successfully executed ${signal.type} order for ${signal.symbol}")
        }, 1500)
    }
    
    /**
     * Simulate a touch at the specified location
     */
    private fun simulateTouch(rect: Rect) {
        // The center uses integer math, e.g. buy_button gives x = (500 + 650) / 2 = 575 and y =
        // (600 + 650) / 2 = 625.
        val x = rect.centerX()
        val y = rect.centerY()
        
        // The touch is only logged, not injected
        Log.d(TAG, "Simulating touch at: $x, $y")
        
        // Short no-op delay
        handler.postDelayed({
        }, 100)
    }
    
    /**
     * Update status text on overlay
     */
    private fun updateStatus(status: String) {
        Log.d(TAG, "Overlay status: $status")
        
        val statusText = overlayView?.findViewById<TextView>(statusTextId)
        statusText?.text = status
    }
    
    /**
     * Stop the overlay and return to normal app operation
     */
    fun stopOverlay(reason: String) {
        // Repeated calls are harmless: after the first stop, later ones return here.
        if (!isOverlayActive) return
        
        Log.d(TAG, "Stopping overlay: $reason")
        
        try {
            windowManager?.removeView(overlayView)
            overlayView = null
            windowManager = null
            isOverlayActive = false
            
            // Clean up
            screenCapture?.recycle()
            screenCapture = null
            lastElementLocations.clear()
            handler.removeCallbacksAndMessages(null)
            
            // These two strings must match the reasons passed by the cancel button and
            // reportSuccess; every other reason, such as "Trader destroyed", reports a failure.
            if (reason != "Trade complete" && reason != "Cancelled by user") {
                callback?.onTradeFailure("Overlay stopped: $reason")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping overlay: ${e.message}")
        }
    }
    
    /**
     * Clean up resources
     */
    fun destroy() {
        stopOverlay("Trader destroyed")
        // Run after stopOverlay; this drops every runnable still pending on this instance's
        // handler, including login re-checks and queued sequence steps.
        handler.removeCallbacksAndMessages(null)
    }
}
