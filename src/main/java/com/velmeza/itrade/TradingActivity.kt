/*
 * Runs a web trading terminal inside a WebView, logs into it with stored credentials and, when
 * launched with a signal, places that signal's trades. onCreate picks the credentials, configures
 * the WebView and passes it with the credentials to WebViewTrader, which loads the terminal.
 * onPageFinished then schedules one login, and onLoginSuccess either executes the signal the
 * chosen number of times or just reports the login. The signal comes from intent extras or, if
 * they are incomplete, from the signals API, and the per-symbol trade count comes from
 * SymbolsManager. onTradeSuccess counts reports until the target is reached and then closes the
 * screen, while failures show an error and close it after a delay.
 */
package com.velmeza.itrade

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.velmeza.itrade.api.ApiService
import com.velmeza.itrade.api.SignalsResponse
import com.velmeza.itrade.api.models.Signal
import com.velmeza.itrade.utils.CredentialsManager
import com.velmeza.itrade.utils.SymbolsManager
import com.velmeza.itrade.utils.TradingCredentials
import com.velmeza.itrade.utils.WebViewTrader
import com.velmeza.itrade.utils.WebViewTraderCallback
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Passed to WebViewTrader as its callback; the overrides below turn login and trade results into
 * status text, the trade count and the activity's lifetime.
 */
class TradingActivity : AppCompatActivity(), WebViewTraderCallback {

    private val TAG = "TradingActivity"

    // UI Components
    private lateinit var webView: WebView
    private lateinit var loadingProgressBar: LinearProgressIndicator
    private lateinit var statusText: TextView
    private lateinit var closeButton: Button
    lateinit var trademarkText: TextView

    // Services and Managers
    private lateinit var apiService: ApiService
    private lateinit var credentialsManager: CredentialsManager
    private lateinit var symbolsManager: SymbolsManager
    private lateinit var webViewTrader: WebViewTrader
    /**
     * Main-looper handler for the delayed login and the delayed finish calls, so everything posted
     * here runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Signal data
    private var signal: Signal? = null
    /**
     * Starts as the intent's CREDENTIAL_ID and is replaced in onCreate by the ID of the
     * credentials actually loaded. Later platform-name lookups therefore use the same record even
     * when the first stored credentials were taken.
     */
    private var selectedCredentialId: String? = null
    /**
     * Counts success reports through onTradeSuccess; totalTradesToExecute is the target, 0 until a
     * signal is processed and otherwise between 1 and 100.
     */
    private var tradesExecuted = 0
    private var totalTradesToExecute = 0
    /**
     * Set only once every requested trade has reported success; the close button uses it to choose
     * its toast.
     */
    private var tradeExecuted = false
    /**
     * Arms a single login: it is set before each terminal load and cleared in onPageFinished, so
     * later page loads inside the terminal do not log in again.
     */
    private var attemptingLogin = false
    private var colorAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trading)

        initViews()

        // Initialize services and managers
        apiService = ApiService.create(this)
        credentialsManager = CredentialsManager(this)
        symbolsManager = SymbolsManager(this)
        Log.d(TAG, "CredentialsManager, SymbolsManager, and ApiService initialized")

        selectedCredentialId = intent.getStringExtra("CREDENTIAL_ID")
        Log.d(TAG, "Received CREDENTIAL_ID from intent: $selectedCredentialId")

        // With an ID, exactly that record is loaded; without one the first stored credentials are
        // used, and with none stored the result is null.
        val credentials: TradingCredentials? = if (selectedCredentialId != null) {
            Log.d(TAG, "Attempting to load credentials for credentialId=$selectedCredentialId")
            credentialsManager.getCredentials(selectedCredentialId)
        } else {
            Log.w(TAG, "No CREDENTIAL_ID provided, attempting to load any available credentials")
            credentialsManager.getAllCredentials().firstOrNull()
        }

        // Returning here skips setupWebView, the WebViewTrader creation and the close button
        // listener, so the credentials dialog is the only way on.
        if (credentials == null) {
            Log.e(TAG, "No credentials found for ID: $selectedCredentialId or no credentials available")
            showErrorAndPromptCredentials("No trading credentials found. Please add or update your trading credentials.")
            return
        }

        selectedCredentialId = credentials.credentialId
        Log.d(TAG, "Using credentials: credentialId=${credentials.credentialId}, platform=${credentials.platformType}, accountId=${credentials.accountId}, server=${credentials.server}, serverName=${credentials.serverName}")

        setupWebView()
        webViewTrader = WebViewTrader(webView, credentials, this)
        // Must be set before loadTradingTerminal so that the terminal's first onPageFinished
        // schedules the login.
        attemptingLogin = true
        statusText.text = "Loading ${credentials.platformType} platform..."
        loadingProgressBar.visibility = View.VISIBLE
        webViewTrader.loadTradingTerminal()
        Log.d(TAG, "Loading trading terminal for platform=${credentials.platformType}")

        closeButton.setOnClickListener {
            if (!tradeExecuted) {
                Toast.makeText(this, "Trade was cancelled", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Trade already executed", Toast.LENGTH_SHORT).show()
            }
            Log.d(TAG, "Close button clicked, finishing activity")
            finish()
        }

        startTrademarkAnimation()

        // getLongExtra returns 0 when the extra is absent, so only a positive SIGNAL_ID starts
        // signal processing; without one the terminal is only logged into.
        val signalId = intent.getLongExtra("SIGNAL_ID", 0)
        if (signalId > 0) {
            processIntentData()
        } else {
            Log.d(TAG, "No signal ID provided, loading trading platform directly")
        }
    }

    private fun initViews() {
        webView = findViewById(R.id.trading_webview)
        loadingProgressBar = findViewById(R.id.loading_progress)
        statusText = findViewById(R.id.status_text)
        closeButton = findViewById(R.id.close_button)
        trademarkText = findViewById(R.id.trademark_text)
        Log.d(TAG, "UI views initialized")
    }

    /**
     * Builds the signal straight from the extras when ID, symbol, type and a positive entry price
     * are all present; otherwise it fetches by ID. It runs after webViewTrader exists, which
     * fetchSignalDetails relies on. Missing TP and SL extras become 0.0, and a missing lot size
     * becomes 0.1.
     */
    private fun processIntentData() {
        val signalId = intent.getLongExtra("SIGNAL_ID", 0)
        val symbol = intent.getStringExtra("SYMBOL")
        val type = intent.getStringExtra("TRADE_TYPE")
        val entryPrice = intent.getDoubleExtra("ENTRY_PRICE", 0.0)
        val takeProfit = intent.getDoubleExtra("TAKE_PROFIT", 0.0)
        val stopLoss = intent.getDoubleExtra("STOP_LOSS", 0.0)
        val lots = intent.getDoubleExtra("LOT_SIZE", 0.1)
        val comment = intent.getStringExtra("COMMENT") ?: ""
        val trades = intent.getIntExtra("TRADES", 0)

        Log.d(TAG, "Received signal: ID=$signalId, Symbol=$symbol, Type=$type, Price=$entryPrice, TP=$takeProfit, SL=$stopLoss, Lots=$lots, Comment=$comment, Trades=$trades")

        if (signalId > 0 && symbol != null && symbol.isNotEmpty() &&
            type != null && type.isNotEmpty() && entryPrice > 0) {
            // Creation and update times are stamped with the device's current local time, since
            // the intent carries none.
            val currentDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date())

            // Use the intent's trade count if > 0, otherwise the symbol's configured count
            val symbolPrefs = symbolsManager.getSymbolPreferences()
            // With useAllSymbols the count is always 1. Otherwise a positive TRADES extra wins,
            // then the symbol's configured count, then 1, clamped to 1..100. For example, TRADES 0
            // with the symbol configured at 5 gives 5, and TRADES 250 gives 100.
            totalTradesToExecute = if (symbolPrefs.useAllSymbols) {
                1 // Ignore trades if using all symbols, default to 1
            } else {
                val tradesCount = if (trades > 0) trades else symbolPrefs.symbolTrades[symbol] ?: 1
                tradesCount.coerceIn(1, 100) // Ensure valid range
            }

            // The ticket reuses the signal ID, because the intent carries no separate ticket.
            signal = Signal(
                id = signalId,
                ticket = signalId,
                symbol = symbol,
                type = type,
                price = entryPrice,
                tp = takeProfit,
                sl = stopLoss,
                lots = lots,
                comment = comment,
                created_at = currentDate,
                updated_at = currentDate
            )
            statusText.text = "Processing signal: ${signal?.symbol} ${signal?.type} ($totalTradesToExecute trade${if (totalTradesToExecute > 1) "s" else ""})"
            Log.d(TAG, "Signal created from intent: ${signal?.toString()}, Total trades: $totalTradesToExecute")
        } else {
            Log.w(TAG, "Incomplete signal data in intent, fetching details for signal ID: $signalId")
            fetchSignalDetails(signalId)
        }
    }

    /**
     * Sets up a desktop-style terminal: JavaScript and DOM storage on, a desktop Chrome user
     * agent, a wide viewport, pinch zoom without on-screen buttons, and mixed content in
     * compatibility mode.
     */
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            databaseEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        Log.d(TAG, "WebView settings configured")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The progress bar follows page loading: it is visible below 100 and hidden at
                // 100.
                if (newProgress < 100) {
                    loadingProgressBar.visibility = View.VISIBLE
                } else {
                    loadingProgressBar.visibility = View.GONE
                }
            }

            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
                Log.d(TAG, "WebView Console: $message at $sourceID:$lineNumber")
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs after every page load, not only the first, so the desktop layout is
                // reapplied on each navigation.
                view?.evaluateJavascript(getForceDesktopJS()) { }

                // The platform name is looked up again from the stored credentials only for the
                // status text; the login itself uses the credentials WebViewTrader was built with.
                if (attemptingLogin && url != null) {
                    val credentials = credentialsManager.getCredentials(selectedCredentialId)
                    val platformType = credentials?.platformType ?: "Unknown"
                    statusText.text = "Attempting to login to $platformType..."
                    // Login runs 1.5 seconds after the load completes, on the main thread.
                    // Clearing the flag right away means another onPageFinished during that wait
                    // does not queue a second login.
                    handler.postDelayed({
                        webViewTrader.login()
                    }, 1500)
                    attemptingLogin = false
                    Log.d(TAG, "Page finished loading, attempting login for platform=$platformType, url=$url")
                }
            }

            // Loading the URL here and returning true keeps every link and redirect inside this
            // WebView rather than opening another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            // Load errors are shown, but the activity stays open.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                showError("WebView error: $description")
                Log.e(TAG, "WebView error: code=$errorCode, description=$description, url=$failingUrl")
            }
        }

        // Page scripts reach the WebAppInterface methods through a global object named
        // AndroidTrader.
        webView.addJavascriptInterface(WebAppInterface(), "AndroidTrader")
        // Remote debugging of the page is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        Log.d(TAG, "WebView JavaScript interface set up, debugging as the build allows")
    }

    /**
     * With a signal, all totalTradesToExecute trades are requested in one executeTrade call;
     * without one the terminal just stays open and logged in.
     */
    override fun onLoginSuccess() {
        signal?.let { signal ->
            val platformType = credentialsManager.getCredentials(selectedCredentialId)?.platformType ?: "Unknown"
            statusText.text = "Executing trade(s) on $platformType: ${signal.symbol} ${signal.type} (${totalTradesToExecute} trade${if (totalTradesToExecute > 1) "s" else ""})"
            webViewTrader.executeTrade(signal, totalTradesToExecute)
            Log.d(TAG, "Login successful, executing $totalTradesToExecute trade(s): symbol=${signal.symbol}, type=${signal.type}")
        } ?: run {
            val platformType = credentialsManager.getCredentials(selectedCredentialId)?.platformType ?: "Unknown"
            statusText.text = "Logged in to $platformType platform"
            Log.d(TAG, "Login successful, no signal to execute")
        }
    }

    /**
     * Both dialog buttons close this activity; Edit Credentials first opens CredentialsActivity.
     */
    override fun onLoginFailure(errorMessage: String) {
        val platformType = credentialsManager.getCredentials(selectedCredentialId)?.platformType ?: "Unknown"
        AlertDialog.Builder(this)
            .setTitle("$platformType Login Failed")
            .setMessage("Could not login to the $platformType trading platform.\n\nError: $errorMessage")
            .setPositiveButton("Close") { _, _ -> finish() }
            .setNeutralButton("Edit Credentials") { _, _ ->
                startActivity(Intent(this, CredentialsActivity::class.java))
                finish()
            }
            .show()
        Log.e(TAG, "Login failed for platform=$platformType: $errorMessage")
    }

    /**
     * Each report counts one trade. Once the count reaches the target, for example on the third
     * report when three were requested, the activity closes after 2 seconds.
     */
    override fun onTradeSuccess(message: String) {
        tradesExecuted++
        val platformType = credentialsManager.getCredentials(selectedCredentialId)?.platformType ?: "Unknown"
        val tradeMessage = "Trade $tradesExecuted/$totalTradesToExecute executed on $platformType: $message"
        Toast.makeText(this, tradeMessage, Toast.LENGTH_SHORT).show()
        Log.d(TAG, tradeMessage)

        if (tradesExecuted >= totalTradesToExecute) {
            statusText.text = "All ${totalTradesToExecute} trade(s) executed on $platformType"
            tradeExecuted = true
            handler.postDelayed({ finish() }, 2000)
            Log.d(TAG, "All trades executed successfully")
        }
    }

    override fun onTradeFailure(errorMessage: String) {
        // Opened without a signal (the dashboard's View), there is nothing to trade: the terminal stays open.
        if (signal == null) return
        // With a signal, the error stays visible for 3 seconds before the activity closes, whether
        // or not some requested trades already succeeded.
        showError("Trade error: $errorMessage")
        handler.postDelayed({ finish() }, 3000)
        Log.e(TAG, "Trade execution failed: $errorMessage")
    }

    /**
     * Fallback for incomplete intent data: fetches the whole signals list and picks the entry with
     * the matching ID. An empty API key ends the activity before any request is sent. Retrofit
     * delivers these callbacks on the main thread, so they update views directly.
     */
    private fun fetchSignalDetails(signalId: Long) {
        statusText.text = "Fetching signal details..."
        loadingProgressBar.visibility = View.VISIBLE
        Log.d(TAG, "Fetching signal details for signalId=$signalId")

        val apiKey = ApiService.getApiKey().takeIf { it.isNotEmpty() } ?: run {
            showErrorAndFinish("API key not configured")
            return
        }

        apiService.getSignals(apiKey).enqueue(object : Callback<SignalsResponse> {
            override fun onResponse(
                call: Call<SignalsResponse>,
                response: Response<SignalsResponse>
            ) {
                loadingProgressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    response.body()?.let { signalsResponse ->
                        if (signalsResponse.success) {
                            // Linear search by ID; a signal missing from the list ends the
                            // activity the same way a failed request does.
                            val foundSignal = signalsResponse.signals.find { it.id == signalId }
                            if (foundSignal != null) {
                                // Trade count comes from the symbol preferences
                                val symbolPrefs = symbolsManager.getSymbolPreferences()
                                // Same rule as processIntentData, except there is no intent count
                                // here: a symbol configured at 7 gives 7, and an unconfigured
                                // symbol gives 1.
                                totalTradesToExecute = if (symbolPrefs.useAllSymbols) {
                                    1
                                } else {
                                    val trades = symbolPrefs.symbolTrades[foundSignal.symbol] ?: 1
                                    trades.coerceIn(1, 100)
                                }
                                signal = foundSignal
                                if (selectedCredentialId != null) {
                                    // Re-arms the login and reloads the terminal, so the next
                                    // onLoginSuccess finds the signal set and executes it.
                                    attemptingLogin = true
                                    webViewTrader.loadTradingTerminal()
                                    statusText.text = "Processing signal: ${signal?.symbol} ${signal?.type} (${totalTradesToExecute} trade${if (totalTradesToExecute > 1) "s" else ""})"
                                    Log.d(TAG, "Signal fetched: ${foundSignal.symbol} ${foundSignal.type}, Total trades: $totalTradesToExecute")
                                } else {
                                    showErrorAndPromptCredentials("No credentials selected")
                                }
                            } else {
                                showErrorAndFinish("Failed to fetch signal details")
                                Log.e(TAG, "Failed to fetch signal details: responseCode=${response.code()}")
                            }
                        } else {
                            showErrorAndFinish("Failed to fetch signal details")
                            Log.e(TAG, "Failed to fetch signal details: responseCode=${response.code()}")
                        }
                    } ?: run {
                        showErrorAndFinish("Failed to fetch signal details")
                        Log.e(TAG, "Failed to fetch signal details: responseCode=${response.code()}")
                    }
                } else {
                    showErrorAndFinish("Failed to fetch signal details")
                    Log.e(TAG, "Failed to fetch signal details: responseCode=${response.code()}")
                }
            }

            // Transport failures end the activity, with the exception message shown to the user.
            override fun onFailure(call: Call<SignalsResponse>, t: Throwable) {
                loadingProgressBar.visibility = View.GONE
                showErrorAndFinish("Network error: ${t.message}")
                Log.e(TAG, "Network error fetching signal: ${t.message}")
            }
        })
    }

    /**
     * Script injected after each load. It disables stylesheets whose media query targets small
     * screens, strips the mobile, mobile-view and mobile-site classes from the html and body
     * elements, and rewrites an existing viewport meta tag to device width with scale capped at
     * 1.0. A page without a viewport tag is left without one.
     */
    private fun getForceDesktopJS(): String {
        return """
            (function() {
                var mobileCss = document.querySelectorAll('link[media*="only screen and (max-width"], link[media*="screen and (max-device-width"]');
                for (var i = 0; i < mobileCss.length; i++) {
                    mobileCss[i].disabled = true;
                }
                document.documentElement.classList.remove('mobile', 'mobile-view', 'mobile-site');
                document.body.classList.remove('mobile', 'mobile-view', 'mobile-site');
                var viewportMeta = document.querySelector('meta[name="viewport"]');
                if (viewportMeta) {
                    viewportMeta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0';
                }
            })();
        """.trimIndent()
    }

    /**
     * Page scripts call JavascriptInterface methods on a WebView background thread, so the two
     * that touch views switch to the UI thread first. These reports only update the screen; they
     * neither change tradesExecuted nor close the activity.
     */
    private inner class WebAppInterface {
        @JavascriptInterface
        fun onTradeSuccess(result: String) {
            runOnUiThread {
                val platformType = credentialsManager.getCredentials(selectedCredentialId)?.platformType ?: "Unknown"
                statusText.text = "Trade executed on $platformType: $result"
                Toast.makeText(this@TradingActivity, "Trade executed on $platformType: $result", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "Trade success: $result")
            }
        }

        @JavascriptInterface
        fun onTradeFailure(error: String) {
            runOnUiThread {
                showError("Trade error: $error")
                Log.e(TAG, "Trade failure: $error")
            }
        }

        /**
         * Only logs, so it needs no switch to the UI thread.
         */
        @JavascriptInterface
        fun logMessage(message: String) {
            Log.d(TAG, "WebView JS: $message")
        }
    }

    /**
     * Shows the message in the status line and as a long toast, but leaves the activity open.
     */
    private fun showError(message: String) {
        Log.e(TAG, message)
        statusText.text = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Used where nothing more can be done on this screen; the toast still appears after the
     * activity finishes.
     */
    private fun showErrorAndFinish(message: String) {
        showError(message)
        finish()
    }

    /**
     * Unlike showError there is no toast. Both buttons close this activity, and Add Credentials
     * first opens CredentialsActivity with FORCE_UPDATE set to true.
     */
    private fun showErrorAndPromptCredentials(message: String) {
        Log.e(TAG, message)
        statusText.text = message
        AlertDialog.Builder(this)
            .setTitle("Credentials Error")
            .setMessage("$message\nWould you like to add credentials now?")
            .setPositiveButton("Add Credentials") { _, _ ->
                val intent = Intent(this, CredentialsActivity::class.java)
                intent.putExtra("FORCE_UPDATE", true)
                startActivity(intent)
                finish()
            }
            .setNegativeButton("Cancel") { _, _ -> finish() }
            .show()
    }

    /**
     * Cycles the trademark text colour through accent, green and red, fading for two seconds per
     * step until onDestroy stops it.
     */
    private fun startTrademarkAnimation() {
        val colors = arrayOf(
            ContextCompat.getColor(this, R.color.accent_color),
            ContextCompat.getColor(this, R.color.status_green),
            ContextCompat.getColor(this, R.color.status_red)
        )
        colorAnimator = ValueAnimator().apply {
            setObjectValues(colors[0], colors[1])
            setEvaluator(ArgbEvaluator())
            duration = 2000
            addUpdateListener { animator -> trademarkText.setTextColor(animator.animatedValue as Int) }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                // After a fade to green the text colour equals colors[1], so indexOf gives 1 and
                // the next target is red at index 2; after red, (2 + 1) % 3 wraps back to the
                // accent colour. If the colour is not in the array, indexOf gives -1 and the next
                // target is index 0.
                override fun onAnimationEnd(animation: Animator) {
                    // Continue from the current color to the next one in the cycle
                    val currentColor = trademarkText.currentTextColor
                    val nextIndex = (colors.indexOf(currentColor) + 1) % colors.size
                    setObjectValues(trademarkText.currentTextColor, colors[nextIndex])
                    start()
                }
            })
        }
        colorAnimator?.start()
        Log.d(TAG, "Started trademark animation")
    }

    override fun onDestroy() {
        colorAnimator?.removeAllListeners() // else its end listener starts it again
        colorAnimator?.cancel()
        // The page is blanked, its history and cache (including disk files) are cleared, and the
        // WebView is destroyed before super.onDestroy.
        webView.loadUrl("about:blank")
        webView.clearHistory()
        webView.clearCache(true)
        webView.destroy()
        super.onDestroy()
        Log.d(TAG, "Activity destroyed, WebView cleaned up")
    }
}
