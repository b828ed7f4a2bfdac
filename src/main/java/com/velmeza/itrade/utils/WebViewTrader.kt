/*
 * Drives a trading web terminal inside an Android WebView: it loads the terminal page, fills and
 * submits its login form with injected JavaScript, confirms the login by scoring what the page
 * shows, and then places a signal's trades with a long script that clicks through the terminal's
 * order form. Control runs from executeTrade to loadTradingTerminal or login, then to loginMT4 or
 * loginMT5, then to executeTradeAfterLogin and executeNextTrade; after a load, login starts from
 * onPageFinished once the page has stayed loaded for ten seconds. The trade scripts report back
 * through the AndroidTrader bridge, whose onTradeSuccess and onTradeFailure start the next trade.
 * Retries and bridge work are posted to one Handler on the main looper, so the flags and counters
 * change on the main thread together with the WebView callbacks.
 */
package com.velmeza.itrade.utils

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.HandlerCompat

import com.velmeza.itrade.api.models.Signal

import java.util.Locale

import org.json.JSONObject

/**
 * Takes over the given WebView: the init block replaces its settings, its WebViewClient and
 * WebChromeClient, and adds the AndroidTrader interface, so clients or settings set on it
 * elsewhere after construction would replace these. callback may be null, and every report to it
 * is skipped then. It is a var, so it can be set after construction.
 */
class WebViewTrader(
    private val webView: WebView,
    private val credentials: TradingCredentials,
    internal var callback: WebViewTraderCallback? = null
) {
    internal val TAG = "WebViewTrader"
    /**
     * Bound to the main looper, so delayed login retries, status rechecks, trade reruns and the
     * bridge callbacks all run on the UI thread, where WebView calls such as evaluateJavascript
     * have to be made.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Token passed with each page-stability callback. removeCallbacksAndMessages(pageStableToken)
     * cancels just those callbacks and leaves login retries, status rechecks and trade reruns,
     * which are posted without a token, in the queue.
     */
    private val pageStableToken = Any()
    /**
     * Set while a login pass is between its form script and its verdict. While it is true, login()
     * returns at once and the page-stability callback does not start a login.
     */
    internal var isProcessingLogin = false
    /**
     * Counts login passes that got past the page-ready check. login() increments it before the
     * limit test, and only executeTradeAfterLogin sets it back to 0, after a confirmed login.
     */
    internal var loginAttemptCount = 0
    /**
     * True from onPageFinished until the next onPageStarted or main-frame error. login,
     * checkLoginStatus and checkMT4LoginStatus all wait on it.
     */
    private var isPageLoaded = false
    /**
     * Set only by the delayed stability callback, ten seconds after the last page finish, and
     * cleared together with isPageLoaded. login and checkLoginStatus wait for it;
     * checkMT4LoginStatus does not.
     */
    private var isPageStable = false
    /**
     * Wall-clock time of the last onPageFinished. The stability callback uses it to measure how
     * long the page has stayed loaded.
     */
    private var lastPageLoadTime = 0L
    /**
     * Signal waiting to be traded. executeTrade sets it, and it is cleared once all its trades are
     * done or given up. While it is null, executeNextTrade returns at once, so queued reruns stop.
     */
    private var pendingSignal: Signal? = null
    /**
     * Attempts made for the current trade across executeNextTrade runs. It is reset on each
     * success and when a trade is given up at MAX_TRADE_RETRIES, and it is not reset by
     * executeTrade.
     */
    private var tradeRetryCount = 0
    /**
     * Rechecks done by whichever status check is running. checkLoginStatus and checkMT4LoginStatus
     * share it, and each sets it back to 0 when it reaches a verdict.
     */
    private var loginRecheckAttempts = 0
    /**
     * Number of trades wanted for pendingSignal, clamped by executeTrade to 1..100.
     */
    private var totalTradesToExecute = 0
    /**
     * Trades finished or given up so far for pendingSignal. executeNextTrade stops once this
     * reaches totalTradesToExecute.
     */
    private var tradesExecuted = 0

    /**
     * login() increments before it tests against this limit, so counts 1, 2 and 3 run a pass and
     * the fourth call reports "Maximum login attempts reached". The retry branches compare with <
     * before queuing login(), so the third failed pass reports failure instead of retrying.
     */
    internal val MAX_LOGIN_ATTEMPTS = 3
    /**
     * Caps executeNextTrade runs per trade. After ten, the trade is reported as failed and counted
     * as done, so the loop moves on to the next one.
     */
    private val MAX_TRADE_RETRIES = 10
    /**
     * Pause between status rechecks, between page-stability polls in checkLoginStatus, and before
     * a failed or unparsed trade script runs again.
     */
    private val RETRY_DELAY_MS = 5000L
    /**
     * The counter starts at 0 and is tested before it is incremented, so one status check runs at
     * most six evaluations: the first plus five rechecks 5 s apart, about 25 s in all.
     */
    private val MAX_RECHECK_ATTEMPTS = 5
    /**
     * How long a page must stay loaded, with no later page finish, before it counts as stable and
     * a login may start.
     */
    private val PAGE_STABILITY_DELAY = 10000L
    /**
     * Used for every MT4 load. For MT4, credentials.server does not affect which URL is loaded.
     */
    private val MT4_DEFAULT_URL = "https://metatraderweb.app/trade"

    /**
     * Order matters here. setupWebViewClient runs after setupWebView and installs its own
     * WebViewClient in place of the one set there, while the WebChromeClient from setupWebView
     * stays. The bridge is added before any page is loaded by this class, since an added interface
     * shows up in the page only on its next load.
     */
    init {
        setupWebView()
        setupWebViewClient()
        setupJavaScriptInterface()
    }

    /**
     * Sets the WebView options the terminal pages need. It installs a WebViewClient that tracks
     * page loading and starts login on a stable page, and a WebChromeClient that answers page
     * dialogs without showing them. It also ties remote debugging to the app's debuggable flag.
     */
    private fun setupWebView() {
        webView.settings.apply {
            // Needed for the login, status and trade scripts run through evaluateJavascript, and
            // for page code to reach the AndroidTrader bridge.
            javaScriptEnabled = true
            // Turns on localStorage and sessionStorage for the terminal page; with it off, pages
            // that depend on web storage can fail to start.
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            allowContentAccess = true
            allowFileAccess = true
            databaseEnabled = true
            allowUniversalAccessFromFileURLs = true
            allowFileAccessFromFileURLs = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            setGeolocationEnabled(false)
            // Lets an https terminal page load http subresources instead of having the browser
            // block them.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // Only MT4 gets a desktop browser user agent string. Other platform types keep the
            // WebView's own agent.
            if (credentials.platformType == "MT4") {
                userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36"
                Log.d(TAG, "Set generic Windows Chrome user agent for MT4: $userAgentString")
            }
        }

        // Remote WebView inspection is turned on only when the app is built with FLAG_DEBUGGABLE;
        // otherwise false is passed.
        WebView.setWebContentsDebuggingEnabled((webView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        // Captured before the new client is set, so page events can still be forwarded to whatever
        // client the WebView had before this object was built.
        val originalWebViewClient = webView.webViewClient
        // Anonymous client whose callbacks keep isPageLoaded, isPageStable and lastPageLoadTime in
        // step with the main frame.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d(TAG, "Page loading started: $url")
                // A new load makes the page neither loaded nor stable, so a login() that is
                // polling keeps waiting until this new page settles.
                isPageLoaded = false
                isPageStable = false
                originalWebViewClient?.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(TAG, "Page loading finished: $url")
                // The time is taken before the callback is posted, so the callback can compare it
                // with the clock and tell whether a later finish moved it.
                lastPageLoadTime = System.currentTimeMillis()
                isPageLoaded = true

                // Each finish restarts the ten-second wait. For example, finishes at t=0 s and t=4
                // s cancel the first callback, and a login can start at about t=14 s.
                handler.removeCallbacksAndMessages(pageStableToken)
                HandlerCompat.postDelayed(handler, {
                    // All three must hold: at least 10 s since the last finish, no onPageStarted
                    // or main-frame error since then, and stability not yet set. So each settled
                    // page starts at most one login from here.
                    if (System.currentTimeMillis() - lastPageLoadTime >= PAGE_STABILITY_DELAY && isPageLoaded && !isPageStable) {
                        Log.d(TAG, "Page load stabilized after $PAGE_STABILITY_DELAY ms")
                        isPageStable = true
                        // Skipped while a login pass is running, so a page that settles during a
                        // pass does not start a second, overlapping pass.
                        if (!isProcessingLogin) {
                            Log.d(TAG, "Initiating login after page stabilization")
                            login()
                        }
                    }
                }, pageStableToken, PAGE_STABILITY_DELAY)

                // Forwarded after this client's own bookkeeping, so the earlier client sees the
                // page finish only after the stability callback has been queued.
                originalWebViewClient?.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.e(TAG, "WebView error: ${error?.description}")
                if (request?.isForMainFrame == false) return // an image or script of the page: the page itself loaded
                // A main-frame failure marks the page as neither loaded nor stable, so login() and
                // the status checks wait again. The failure also goes to callback as a login
                // failure.
                isPageLoaded = false
                isPageStable = false
                callback?.onLoginFailure("WebView error: ${error?.description}")
                originalWebViewClient?.onReceivedError(view, request, error)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.d(TAG, "SSL Error received: ${error?.primaryError}")
                // cancel() refuses the connection that has the certificate error, so that page is
                // not loaded.
                handler?.cancel()
            }
        }

        // Each handler returns true, which tells the WebView the dialog is handled, so no dialog
        // is shown and the scripted flow is not held up waiting for a tap.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                Log.d(TAG, "JS Alert: $message")
                // confirm() lets the page's alert() call return.
                result?.confirm()
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                Log.d(TAG, "JS Confirm: $message")
                // Answers every confirm() in the page with OK, so the page's confirm() returns
                // true.
                result?.confirm()
                return true
            }

            override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
                Log.d(TAG, "JS Prompt: $message, default: $defaultValue")
                // Answers prompt() with the default text the page supplied, as if the user
                // accepted it unchanged.
                result?.confirm(defaultValue)
                return true
            }
        }

        Log.d(TAG, "WebView initialized with enhanced settings for compatibility")
    }

    /**
     * Installs the WebViewClient that stays in use. It replaces the one set in setupWebView with
     * the same page-tracking and stability logic, but with no forwarding to an earlier client and
     * no SSL override, so certificate errors get WebViewClient's default handling.
     */
    private fun setupWebViewClient() {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d(TAG, "Page loading started: $url")
                isPageLoaded = false
                isPageStable = false
            }

            // Same rule as in setupWebView: a page counts as stable ten seconds after its last
            // finish, and only then can a login start from here.
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(TAG, "Page loading finished: $url")
                lastPageLoadTime = System.currentTimeMillis()
                isPageLoaded = true

                // Only callbacks carrying pageStableToken are removed, so a pending login() poll
                // or trade rerun is not lost when a page finishes again.
                handler.removeCallbacksAndMessages(pageStableToken)
                HandlerCompat.postDelayed(handler, {
                    if (System.currentTimeMillis() - lastPageLoadTime >= PAGE_STABILITY_DELAY && isPageLoaded && !isPageStable) {
                        Log.d(TAG, "Page load stabilized after $PAGE_STABILITY_DELAY ms")
                        isPageStable = true
                        if (!isProcessingLogin) {
                            Log.d(TAG, "Initiating login after page stabilization")
                            login()
                        }
                    }
                }, pageStableToken, PAGE_STABILITY_DELAY)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.e(TAG, "WebView error: ${error?.description}")
                // Failures of subresources return early and leave the flags alone, so a broken
                // image does not stop a login.
                if (request?.isForMainFrame == false) return // an image or script of the page: the page itself loaded
                isPageLoaded = false
                isPageStable = false
                // Reported as a login failure even when no login is running, for example on a
                // failed first load.
                callback?.onLoginFailure("WebView error: ${error?.description}")
            }
        }
    }

    /**
     * Exposes an object to page JavaScript as window.AndroidTrader, and the trade scripts call its
     * three methods. Bridge methods are called on a WebView background thread, so each one posts
     * its work to the main-thread handler before it touches any state.
     */
    private fun setupJavaScriptInterface() {
        webView.addJavascriptInterface(object {
            // Called by a trade script after it sees a confirmation. It resets the retry count,
            // counts the trade and tells callback, then either starts the next trade or, when for
            // example tradesExecuted becomes 3 of 3, clears pendingSignal to end the run.
            @JavascriptInterface
            fun onTradeSuccess(message: String) {
                // Posting moves the counter updates onto the main thread, where executeNextTrade
                // also changes them, so the counts are never changed from two threads at once.
                handler.post {
                    Log.d(TAG, "Trade Success: $message")
                    tradeRetryCount = 0
                    tradesExecuted++
                    callback?.onTradeSuccess(message)
                    // Compared after the increment. With 3 trades, successes 1 and 2 start the
                    // next trade, and success 3 ends the run.
                    if (tradesExecuted < totalTradesToExecute) {
                        Log.d(TAG, "Trade ${tradesExecuted}/${totalTradesToExecute} completed, executing next trade")
                        executeNextTrade()
                    } else {
                        Log.d(TAG, "All $totalTradesToExecute trades completed")
                        pendingSignal = null
                    }
                }
            }

            // Called by a trade script that gave up. tradesExecuted is not incremented, so
            // executeNextTrade runs the same trade again, and its tradeRetryCount decides when
            // that trade is skipped. pendingSignal is cleared only if the count is already
            // complete.
            @JavascriptInterface
            fun onTradeFailure(errorMessage: String) {
                handler.post {
                    Log.e(TAG, "Trade Failure: $errorMessage")
                    callback?.onTradeFailure(errorMessage)
                    // No increment on failure, so the trade at the same index is tried again.
                    if (tradesExecuted < totalTradesToExecute) {
                        Log.d(TAG, "Trade ${tradesExecuted}/${totalTradesToExecute} failed, retrying next trade")
                        executeNextTrade()
                    } else {
                        Log.d(TAG, "All $totalTradesToExecute trades attempted, stopping")
                        pendingSignal = null
                    }
                }
            }

            // Lets the scripts' safeLog lines reach Logcat under TAG, posted to the main thread
            // like the other bridge calls.
            @JavascriptInterface
            fun logMessage(message: String) {
                handler.post {
                    Log.d(TAG, "JavaScript Log: $message")
                }
            }
        }, "AndroidTrader")

        Log.d(TAG, "JavaScript interface set up for trade execution")
    }

    /**
     * Picks the terminal URL and loads it, and does nothing else. The login then starts from the
     * page-stability callback ten seconds after the page finishes loading.
     */
    fun loadTradingTerminal() {
        val url = when {
            credentials.platformType == "MT4" -> MT4_DEFAULT_URL
            else -> {
                // Check if credentials.server is already a valid URL
                if (credentials.server.startsWith("http://") || credentials.server.startsWith("https://")) {
                    credentials.server
                } else if (credentials.server.contains(".") && !credentials.server.contains(" ")) {
                    // If it looks like a domain name, prepend https://
                    "https://${credentials.server}"
                } else {
                    // Fall back to the default Deriv MT5 demo server
                    "https://mt5-demo-web.deriv.com/terminal"
                }
            }
        }
        Log.d(TAG, "Loading trading terminal: $url (Platform: ${credentials.platformType}, ServerName: ${credentials.serverName})")
        webView.loadUrl(url)
    }

    /**
     * Single entry point to a login pass. It waits until the page is loaded and stable, refuses to
     * overlap a running pass, counts the attempt, and hands off to loginMT4 or loginMT5 by URL and
     * platform type. Those methods report through callback and, on a confirmed login, go on to
     * executeTradeAfterLogin.
     */
    fun login() {
        if (isProcessingLogin) {
            Log.d(TAG, "Login already in progress, skipping duplicate attempt")
            return
        }

        // Polls every 2 s while the page is loading or not yet stable. The attempt is not counted
        // until the page is ready.
        if (!isPageLoaded || !isPageStable) {
            Log.d(TAG, "Page not stable yet, delaying login attempt")
            handler.postDelayed({ login() }, 2000)
            return
        }

        // The flag is set before the limit test, so the failure branch below has to clear it
        // again.
        isProcessingLogin = true
        loginAttemptCount++
        Log.d(TAG, "Step 1 - Attempting login with account: ${credentials.accountId} (Attempt $loginAttemptCount/$MAX_LOGIN_ATTEMPTS)")

        // Example: after three failed passes the count is 3, and the next call makes it 4, reports
        // failure and returns. The count stays above the limit, so later calls fail the same way
        // until executeTradeAfterLogin resets it.
        if (loginAttemptCount > MAX_LOGIN_ATTEMPTS) {
            Log.e(TAG, "Maximum login attempts reached")
            callback?.onLoginFailure("Maximum login attempts reached. Please verify your credentials.")
            isProcessingLogin = false
            return
        }

        // The WebView's current page URL; it is null before any page has been loaded.
        val currentUrl = webView.url
        // isMT4 is true when either the URL or the platform type says MT4. isMT5 is true when the
        // URL is the MT5 terminal, or when the type is MT5 and nothing pointed to MT4. If both are
        // true, the isMT4 branch below wins.
        val isMT4 = (currentUrl?.contains("metatraderweb.app") == true) || (credentials.platformType == "MT4")
        val isMT5 = (currentUrl?.contains("mt5-demo-web.deriv.com") == true) || (credentials.platformType == "MT5" && !isMT4)

        // Reached only when the type is neither MT4 nor MT5 and the URL matches neither terminal.
        // A retry is queued for 2 s later, and the attempt counted above stays counted.
        if (!isMT4 && !isMT5) {
            Log.e(TAG, "WebView not ready or unrecognized URL: $currentUrl")
            handler.postDelayed({ login() }, 2000)
            isProcessingLogin = false
            return
        }

        if (isMT4) {
            loginMT4()
        } else {
            loginMT5()
        }
    }

    /**
     * Fills the MT4 login form by script, then 8 s later asks checkMT4LoginStatus for a verdict. A
     * missing form, a script exception or an unreadable result queues login() again after 3 s
     * while attempts remain; otherwise it reports failure to callback.
     */
    private fun loginMT4() {
        Log.d(TAG, "Step 2 - Executing MT4 login script with specific selectors")

        // The script looks up the login, password and server inputs and the connect button by id
        // first, then by type, placeholder, name or button text. If any of the four is still
        // missing, it returns success false with the missing names. Otherwise it sets the values
        // with input events, enables the button, fires change events and clicks the button 500 ms
        // later, so success means only that the form was filled. Credentials enter only through
        // escapeJs inside single-quoted literals.
        val loginScript = """
        (function() {
            try {
                var loginInput = document.querySelector('input#login');
                var passwordInput = document.querySelector('input#password');
                var serverInput = document.querySelector('input#server');
                var connectButton = document.querySelector('button.input-button[style*="position: absolute"]');
                
                console.log('MT4 login elements found:', 
                    loginInput ? 'login input found' : 'login input missing',
                    passwordInput ? 'password input found' : 'password input missing',
                    serverInput ? 'server input found' : 'server input missing',
                    connectButton ? 'connect button found' : 'connect button missing');
                    
                if (!loginInput) {
                    loginInput = document.querySelector('input[type="text"][id="login"], input[placeholder="Login"], input[name="login"]');
                }
                if (!passwordInput) {
                    passwordInput = document.querySelector('input[type="password"], input[placeholder="Password"], input[name="password"]');
                }
                if (!serverInput) {
                    serverInput = document.querySelector('input[type="text"][id="server"], input[placeholder="Server"], input[name="server"]');
                }
                if (!connectButton) {
                    connectButton = document.querySelector('button.input-button');
                    if (!connectButton) {
                        connectButton = Array.from(document.querySelectorAll('button')).find(function(btn) {
                            return btn.textContent.toLowerCase().includes('ok') || 
                                   btn.textContent.toLowerCase().includes('login') || 
                                   btn.textContent.toLowerCase().includes('connect');
                        });
                    }
                }
                
                console.log('MT4 expanded login elements:', 
                    loginInput ? 'login input found' : 'login input still missing',
                    passwordInput ? 'password input found' : 'password input still missing',
                    serverInput ? 'server input found' : 'server input still missing',
                    connectButton ? 'connect button found' : 'connect button still missing');
                    
                if (!loginInput || !passwordInput || !serverInput || !connectButton) {
                    var allInputs = document.querySelectorAll('input');
                    var allButtons = document.querySelectorAll('button');
                    console.log('All inputs found:', allInputs.length);
                    console.log('All buttons found:', allButtons.length);
                    
                    Array.from(allInputs).slice(0, 3).forEach(function(input, i) {
                        console.log('Input ' + i + ':', input.id, input.name, input.type, input.placeholder);
                    });
                    
                    Array.from(allButtons).slice(0, 3).forEach(function(btn, i) {
                        console.log('Button ' + i + ':', btn.textContent, btn.className);
                    });
                    
                    return JSON.stringify({
                        success: false,
                        error: 'Missing required elements: ' + 
                               (!loginInput ? 'login ' : '') +
                               (!passwordInput ? 'password ' : '') +
                               (!serverInput ? 'server ' : '') +
                               (!connectButton ? 'connect button' : '')
                    });
                }
                
                loginInput.focus();
                loginInput.value = '${escapeJs(credentials.accountId)}';
                loginInput.dispatchEvent(new Event('input', { bubbles: true }));
                
                passwordInput.focus();
                passwordInput.value = '${escapeJs(credentials.password)}';
                passwordInput.dispatchEvent(new Event('input', { bubbles: true }));
                
                serverInput.focus();
                serverInput.value = '${escapeJs(credentials.serverName)}';
                serverInput.dispatchEvent(new Event('input', { bubbles: true }));
                
                connectButton.disabled = false;
                
                loginInput.dispatchEvent(new Event('change', { bubbles: true }));
                passwordInput.dispatchEvent(new Event('change', { bubbles: true }));
                serverInput.dispatchEvent(new Event('change', { bubbles: true }));
                
                setTimeout(function() {
                    connectButton.click();
                    console.log('MT4 login button clicked');
                }, 500);
                
                return JSON.stringify({ success: true, message: 'MT4 login attempt initiated' });
            } catch (e) {
                console.error('MT4 login error:', e);
                return JSON.stringify({ success: false, error: 'Exception: ' + e.message });
            }
        })();
        """.trimIndent()

        // evaluateJavascript calls back on the main thread with the script's return value
        // JSON-encoded. The function returns a string, so the result arrives wrapped in quotes
        // with its inner quotes escaped.
        webView.evaluateJavascript(loginScript) { rawResult ->
            Log.d(TAG, "Step 3 - MT4 login script result: $rawResult")
            try {
                // Undoes that wrapping: a raw result of "{\"success\":true}" with outer quotes
                // becomes {"success":true}. Only escaped quotes are restored. A result without
                // quotes, such as null, goes to JSONObject unchanged and throws into the catch
                // below.
                val cleanedResult = if (rawResult.startsWith("\"") && rawResult.endsWith("\"")) {
                    rawResult.substring(1, rawResult.length - 1).replace("\\\"", "\"")
                } else {
                    rawResult
                }
                val result = JSONObject(cleanedResult)
                // A missing or non-boolean success field counts as false, which sends the pass
                // down the retry branch.
                if (result.optBoolean("success", false)) {
                    Log.d(TAG, "Step 4 - MT4 login form submitted, waiting to check login status...")
                    // The 8 s wait gives the clicked form time to log in before the first check.
                    // The check itself can then recheck for about 25 s more.
                    handler.postDelayed({ checkMT4LoginStatus { isLoggedIn ->
                        if (isLoggedIn) {
                            Log.d(TAG, "Step 5 - MT4 login confirmed")
                            callback?.onLoginSuccess()
                            isProcessingLogin = false
                            executeTradeAfterLogin()
                        } else {
                            Log.e(TAG, "Step 5 - MT4 login failed")
                            // With attempts left, the flag is cleared first so the retried login()
                            // is not skipped as a duplicate. After the last attempt, failure is
                            // reported and no retry is queued.
                            if (loginAttemptCount < MAX_LOGIN_ATTEMPTS) {
                                isProcessingLogin = false
                                handler.postDelayed({ login() }, 3000)
                            } else {
                                callback?.onLoginFailure("MT4 login failed after multiple attempts")
                            }
                            isProcessingLogin = false
                        }
                    }}, 8000)
                } else {
                    // The script ran but found no complete form or caught an exception. The same
                    // attempt limit decides between a retry and a failure report.
                    Log.e(TAG, "Step 4 - MT4 login script failed: ${result.optString("error")}")
                    if (loginAttemptCount < MAX_LOGIN_ATTEMPTS) {
                        isProcessingLogin = false
                        handler.postDelayed({ login() }, 3000)
                    } else {
                        callback?.onLoginFailure("MT4 login script failed: ${result.optString("error")}")
                    }
                }
            } catch (e: Exception) {
                // Reached when the result is not JSON that JSONObject accepts, for example the
                // literal null that evaluateJavascript gives for a script that returned nothing.
                Log.e(TAG, "Step 4 - Error processing MT4 login result: ${e.message}")
                if (loginAttemptCount < MAX_LOGIN_ATTEMPTS) {
                    isProcessingLogin = false
                    handler.postDelayed({ login() }, 3000)
                } else {
                    callback?.onLoginFailure("Error processing MT4 login result: ${e.message}")
                }
            }
        }
    }

    /**
     * Scores the MT4 page for signs of a logged-in terminal and calls back true once the score
     * reaches 40, rechecking every 5 s while it is lower. After the recheck limit it calls back
     * false. It waits only for isPageLoaded, not for stability.
     */
    private fun checkMT4LoginStatus(callback: (Boolean) -> Unit) {
        if (!isPageLoaded) {
            Log.d(TAG, "Page not loaded for MT4 login status check, delaying...")
            handler.postDelayed({ checkMT4LoginStatus(callback) }, 2000)
            return
        }

        Log.d(TAG, "Checking MT4 login status (Attempt $loginRecheckAttempts/$MAX_RECHECK_ATTEMPTS)")
        
        // Weights: an account panel, a balance field, a market watch panel, an order history
        // panel, an absent login form and matching page text give 20 each, and more than five
        // buttons give 10, for a maximum of 130. Two 20-point signs are enough: a page with no
        // login form whose text contains "Balance:" scores 40 and counts as logged in. One sign
        // plus the buttons gives 30, which does not.
        val loginStatusScript = """
        (function() {
            try {
                var indicators = {
                    accountPanel: document.querySelector('#accountPanel, #account-panel, .account-panel') !== null,
                    balanceDisplay: document.querySelector('#balance, .balance, [data-field="balance"]') !== null,
                    marketWatchPanel: document.querySelector('#marketWatchPanel, #marketwatch, .market-watch, .symbol-list') !== null,
                    ordersPanel: document.querySelector('#historyPanel, #operationHistory, .order-history, .trades') !== null,
                    loginFormAbsent: document.querySelector('#login, #password, #server, input#login, input[name="login"]') === null,
                    userInfo: document.body.innerText.match(/Balance:|Account:|Trading|Chart|Market|History/) !== null,
                    tradingButtons: document.querySelectorAll('button, .button, [role="button"]').length > 5
                };
                
                var confidence = 0;
                if (indicators.accountPanel) confidence += 20;
                if (indicators.balanceDisplay) confidence += 20;
                if (indicators.marketWatchPanel) confidence += 20;
                if (indicators.ordersPanel) confidence += 20;
                if (indicators.loginFormAbsent) confidence += 20;
                if (indicators.userInfo) confidence += 20;
                if (indicators.tradingButtons) confidence += 10;
                
                console.log('MT4 login check confidence:', confidence, JSON.stringify(indicators));
                
                return JSON.stringify({
                    isLoggedIn: confidence >= 40,
                    confidence: confidence,
                    indicators: indicators
                });
            } catch (e) {
                return JSON.stringify({ isLoggedIn: false, error: e.message });
            }
        })();
        """.trimIndent()

        webView.evaluateJavascript(loginStatusScript) { rawResult ->
            Log.d(TAG, "MT4 login status check result: $rawResult")
            try {
                val cleanedResult = if (rawResult.startsWith("\"") && rawResult.endsWith("\"")) {
                    rawResult.substring(1, rawResult.length - 1).replace("\\\"", "\"")
                } else {
                    rawResult
                }
                val result = JSONObject(cleanedResult)
                val isLoggedIn = result.optBoolean("isLoggedIn", false)
                val confidence = result.optInt("confidence", 0)

                Log.d(TAG, "MT4 login status: isLoggedIn=$isLoggedIn, confidence=$confidence")

                // A confirmed login resets the shared recheck counter, so the next status check
                // starts from 0.
                if (isLoggedIn) {
                    loginRecheckAttempts = 0
                    callback(true)
                } else if (loginRecheckAttempts < MAX_RECHECK_ATTEMPTS) {
                    Log.d(TAG, "MT4 login confidence too low ($confidence), rechecking...")
                    // The counter goes up before each queued recheck. With five allowed, the sixth
                    // result that is not logged in ends the loop with false.
                    loginRecheckAttempts++
                    handler.postDelayed({ checkMT4LoginStatus(callback) }, RETRY_DELAY_MS)
                } else {
                    Log.d(TAG, "MT4 login not confirmed after $MAX_RECHECK_ATTEMPTS attempts")
                    // Reset before calling back, so the retry that the callback may queue gets its
                    // full set of rechecks.
                    loginRecheckAttempts = 0
                    callback(false)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing MT4 login check result: ${e.message}")
                // A parse failure uses up a recheck just like a low score, so unreadable results
                // also end in false after the limit.
                if (loginRecheckAttempts < MAX_RECHECK_ATTEMPTS) {
                    loginRecheckAttempts++
                    handler.postDelayed({ checkMT4LoginStatus(callback) }, RETRY_DELAY_MS)
                } else {
                    loginRecheckAttempts = 0
                    callback(false)
                }
            }
        }
    }

    /**
     * For MT5 the page is checked first. A session that already looks logged in goes straight to
     * onLoginSuccess and executeTradeAfterLogin without filling the form; otherwise performLogin
     * runs.
     */
    private fun loginMT5() {
        checkLoginStatus { isLoggedIn ->
            if (isLoggedIn) {
                Log.d(TAG, "Step 2 - User is already logged in, proceeding with trade")
                callback?.onLoginSuccess()
                executeTradeAfterLogin()
            } else {
                Log.d(TAG, "Step 2 - User not logged in, performing login")
                performLogin()
            }
            // Cleared after the verdict callback has run. While checkLoginStatus is still
            // rechecking, the flag stays set and page-stability logins are held off;
            // performLogin's own wait runs with the flag already clear.
            isProcessingLogin = false
        }
    }

    /**
     * Scores the MT5 page and calls back true when the score reaches 20. Lower scores are
     * rechecked every 5 s up to the limit, after which it calls back false. Unlike the MT4 check,
     * it also waits for page stability, polling every 5 s without using up rechecks.
     */
    private fun checkLoginStatus(callback: (Boolean) -> Unit) {
        if (!isPageLoaded || !isPageStable) {
            Log.d(TAG, "Page not stable for login status check, delaying...")
            handler.postDelayed({ checkLoginStatus(callback) }, RETRY_DELAY_MS)
            return
        }

        Log.d(TAG, "Step 1 - Checking login status (Attempt $loginRecheckAttempts/$MAX_RECHECK_ATTEMPTS)")

        // Weights: the account id in the title, a New Order or symbol button, a number with two
        // decimals next to the word balance, a symbol search box, no login form, and a chart
        // element give 20 each; a logout element gives 10. One 20-point sign is enough, so any
        // page without a login form counts as logged in, while a logout element alone (10) does
        // not. The account id is embedded through escapeJs.
        val loginStatusScript = """
        (function() {
            try {
                var indicators = {
                    accountInTitle: document.title.includes('${escapeJs(credentials.accountId)}'),
                    tradingButtons: Array.from(document.querySelectorAll('button, [role="button"]')).some(btn => 
                        btn.textContent.toLowerCase().includes('new order') ||
                        btn.textContent.toLowerCase().includes('symbol')),
                    balanceElement: document.body.innerText.match(/\d+\.\d{2}/) && 
                                   document.body.innerText.toLowerCase().includes('balance'),
                    searchBar: Array.from(document.querySelectorAll('input')).some(input => 
                        input.placeholder.toLowerCase().includes('search symbol')),
                    loginFormAbsent: document.querySelector('input[placeholder*="Account ID" i], input[placeholder*="Login" i], input[type="password"]') === null,
                    logoutButton: document.querySelector('[class*="logout"], [id*="logout"]') !== null,
                    chartElement: document.querySelector('[class*="chart"], [id*="chart"]') !== null
                };
                var confidence = 0;
                if (indicators.accountInTitle) confidence += 20;
                if (indicators.tradingButtons) confidence += 20;
                if (indicators.balanceElement) confidence += 20;
                if (indicators.searchBar) confidence += 20;
                if (indicators.loginFormAbsent) confidence += 20;
                if (indicators.logoutButton) confidence += 10;
                if (indicators.chartElement) confidence += 20;
                return JSON.stringify({
                    isLoggedIn: confidence >= 20,
                    confidence: confidence,
                    indicators: indicators
                });
            } catch (e) {
                return JSON.stringify({ isLoggedIn: false, error: e.message });
            }
        })();
        """.trimIndent()

        webView.evaluateJavascript(loginStatusScript) { rawResult ->
            Log.d(TAG, "Step 2 - Raw login status result: $rawResult")
            try {
                val cleanedResult = if (rawResult.startsWith("\"") && rawResult.endsWith("\"")) {
                    rawResult.substring(1, rawResult.length - 1).replace("\\\"", "\"")
                } else {
                    rawResult
                }
                Log.d(TAG, "Step 2 - Cleaned login status result: $cleanedResult")
                val result = JSONObject(cleanedResult)
                val isLoggedIn = result.optBoolean("isLoggedIn", false)
                val confidence = result.optInt("confidence", 0)

                Log.d(TAG, "Step 2 - Parsed login status: isLoggedIn=$isLoggedIn, confidence=$confidence")

                // Both tests must fail before a recheck is queued. For example, confidence 10 with
                // isLoggedIn false is rechecked, while a result with no confidence field but
                // isLoggedIn true is accepted.
                if (!isLoggedIn && confidence < 20) {
                    if (loginRecheckAttempts < MAX_RECHECK_ATTEMPTS) {
                        Log.d(TAG, "Step 3 - Login confidence too low ($confidence), rechecking...")
                        loginRecheckAttempts++
                        handler.postDelayed({ checkLoginStatus(callback) }, RETRY_DELAY_MS)
                    } else {
                        Log.d(TAG, "Step 3 - Login not confirmed after $MAX_RECHECK_ATTEMPTS attempts")
                        loginRecheckAttempts = 0
                        callback(false)
                    }
                } else {
                    // Any accepted result resets the shared counter before the callback, as the
                    // MT4 check does.
                    loginRecheckAttempts = 0
                    callback(true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Step 2 - Error parsing login check result: ${e.message}")
                if (loginRecheckAttempts < MAX_RECHECK_ATTEMPTS) {
                    Log.d(TAG, "Step 3 - Rechecking due to parsing error (Attempt $loginRecheckAttempts/$MAX_RECHECK_ATTEMPTS)")
                    loginRecheckAttempts++
                    handler.postDelayed({ checkLoginStatus(callback) }, RETRY_DELAY_MS)
                } else {
                    Log.d(TAG, "Step 3 - Login check failed after $MAX_RECHECK_ATTEMPTS attempts due to parsing error")
                    // Reset before calling back, so the login() retry that performLogin may queue
                    // starts its own status check from 0.
                    loginRecheckAttempts = 0
                    callback(false)
                }
            }
        }
    }

    /**
     * Fills the MT5 login form, then 5 s later runs checkLoginStatus again to see whether the
     * login took. A failed check, a missing form or an unreadable result queues login() again
     * after 3 s while attempts remain; otherwise it reports failure. It is called from loginMT5
     * with isProcessingLogin still true, and loginMT5 clears the flag once this returns.
     */
    private fun performLogin() {
        Log.d(TAG, "Step 3 - Executing login script")
        // The script finds the account and password fields by placeholder, type or name (the i
        // flag makes the match case-insensitive), and takes the first button whose text has
        // connect, login, sign in or submit. Login, password and button are required. The server
        // field is filled only when it exists and credentials.server is not empty. The button is
        // clicked at once, with no delay.
        val loginScript = """
        (function() {
            try {
                var elements = {
                    login: document.querySelector('input[placeholder*="Account ID" i], input[placeholder*="Login" i], input[name*="login" i]'),
                    password: document.querySelector('input[type="password"], input[placeholder*="Password" i], input[name*="password" i]'),
                    server: document.querySelector('input[placeholder*="Server" i], input[name*="server" i], select[name*="server" i]'),
                    connectButton: Array.from(document.querySelectorAll('button')).find(btn => 
                        btn.textContent.toLowerCase().includes('connect') || 
                        btn.textContent.toLowerCase().includes('login') || 
                        btn.textContent.toLowerCase().includes('sign in') || 
                        btn.textContent.toLowerCase().includes('submit'))
                };
                console.log('Found elements:', JSON.stringify(elements));
                if (!elements.login || !elements.password || !elements.connectButton) {
                    return JSON.stringify({
                        success: false,
                        error: 'Missing required elements: ' + 
                               (!elements.login ? 'login ' : '') +
                               (!elements.password ? 'password ' : '') +
                               (!elements.connectButton ? 'connect button' : '')
                    });
                }
                elements.login.focus();
                elements.login.value = '${escapeJs(credentials.accountId)}';
                elements.login.dispatchEvent(new Event('input', { bubbles: true }));
                elements.password.focus();
                elements.password.value = '${escapeJs(credentials.password)}';
                elements.password.dispatchEvent(new Event('input', { bubbles: true }));
                if (elements.server && '${escapeJs(credentials.server)}'.length > 0) {
                    elements.server.focus();
                    elements.server.value = '${escapeJs(credentials.server)}';
                    elements.server.dispatchEvent(new Event('input', { bubbles: true }));
                }
                elements.connectButton.click();
                return JSON.stringify({ success: true, message: 'Login attempt initiated' });
            } catch (e) {
                console.error('Login error:', e);
                return JSON.stringify({ success: false, error: 'Exception: ' + e.message });
            }
        })();
        """.trimIndent()

        webView.evaluateJavascript(loginScript) { rawResult ->
            Log.d(TAG, "Step 4 - Raw login script result: $rawResult")
            try {
                // Same unwrapping of the quoted script result as in loginMT4, logged before and
                // after for comparison.
                val cleanedResult = if (rawResult.startsWith("\"") && rawResult.endsWith("\"")) {
                    rawResult.substring(1, rawResult.length - 1).replace("\\\"", "\"")
                } else {
                    rawResult
                }
                Log.d(TAG, "Step 4 - Cleaned login script result: $cleanedResult")
                val result = JSONObject(cleanedResult)
                // success means only that the form was filled and the button clicked. Whether the
                // login took is decided by the status check below.
                if (result.optBoolean("success", false)) {
                    Log.d(TAG, "Step 5 - Login form submitted, waiting for page to reload and recheck...")
                    // The status check after submit shares the recheck counter and its limit, so a
                    // slow terminal has the 5 s wait plus up to about 25 s of rechecks to show a
                    // logged-in page.
                    handler.postDelayed({ checkLoginStatus { isLoggedIn ->
                        if (isLoggedIn) {
                            Log.d(TAG, "Step 6 - Login confirmed")
                            // Held as on the other paths, so that the executeTrade the callback
                            // answers with does not log in (and run the trades) a second time.
                            isProcessingLogin = true
                            callback?.onLoginSuccess()
                            isProcessingLogin = false
                            executeTradeAfterLogin()
                        } else {
                            Log.e(TAG, "Step 6 - Login failed")
                            // Unlike the MT4 path, the flag is not touched here. It is already
                            // false, because loginMT5 cleared it after performLogin returned.
                            if (loginAttemptCount < MAX_LOGIN_ATTEMPTS) {
                                handler.postDelayed({ login() }, 3000)
                            } else {
                                callback?.onLoginFailure("Login failed after multiple attempts")
                            }
                        }
                    }}, 5000)
                } else {
                    Log.e(TAG, "Step 5 - Login script failed: ${result.optString("error")}")
                    // A form that could not be filled uses up an attempt like a failed login does,
                    // so three such results end in a failure report.
                    if (loginAttemptCount < MAX_LOGIN_ATTEMPTS) {
                        handler.postDelayed({ login() }, 3000)
                    } else {
                        callback?.onLoginFailure("Login script failed: ${result.optString("error")}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Step 5 - Error processing login result: ${e.message}")
                if (loginAttemptCount < MAX_LOGIN_ATTEMPTS) {
                    handler.postDelayed({ login() }, 3000)
                } else {
                    callback?.onLoginFailure("Error processing login result: ${e.message}")
                }
            }
        }
    }

    /**
     * Public entry point for a signal. It stores the signal and its trade count, then starts with
     * login() if the page is ready, or with a fresh load otherwise; after a load, the
     * page-stability callback starts the login ten seconds after the load finishes. A call while
     * an earlier signal is running replaces pendingSignal and restarts the trade count.
     */
    fun executeTrade(signal: Signal, totalTrades: Int) {
        Log.d(TAG, "Initiating $totalTrades trade(s) with signal: $signal")
        pendingSignal = signal
        // Clamped: a count of 0 or less becomes 1 trade, and 250 becomes 100.
        totalTradesToExecute = totalTrades.coerceIn(1, 100)
        tradesExecuted = 0
        // With the page ready, login() still runs. For MT5 it first checks whether the session is
        // already logged in, so an open session goes straight to trading; for MT4 the form script
        // runs each time.
        if (isPageLoaded && isPageStable) {
            Log.d(TAG, "Page already loaded and stable, proceeding with login check")
            login()
        } else {
            Log.d(TAG, "Page not loaded or not stable, loading terminal")
            loadTradingTerminal()
        }
    }

    /**
     * Runs after a confirmed login. It resets the login attempt count, then starts the trade loop
     * for pendingSignal. It does nothing when no signal is waiting, for example after a login that
     * the stability callback started on a reloaded page with no executeTrade call.
     */
    internal fun executeTradeAfterLogin() {
        loginAttemptCount = 0 // logged in: the next login gets all its attempts
        val signal = pendingSignal
        if (signal == null) {
            Log.d(TAG, "No pending signal to execute trade")
            return
        }

        // executeTrade clamps the count to at least 1. This branch reports a failure for a count
        // of 0 or less instead of starting the loop.
        if (totalTradesToExecute <= 0) {
            Log.e(TAG, "Invalid number of trades to execute: $totalTradesToExecute")
            callback?.onTradeFailure("Invalid number of trades: $totalTradesToExecute")
            return
        }

        Log.d(TAG, "Starting execution of $totalTradesToExecute trade(s) for signal: $signal")
        executeNextTrade()
    }

    /**
     * Runs one trade script for the current trade. Both scripts return a Promise, which
     * evaluateJavascript reports as {}, and the outcome then arrives through the AndroidTrader
     * bridge, which calls back into this method for the next trade. A result that is not a Promise
     * is handled here instead: success counts the trade, and anything else runs the script again
     * after 5 s.
     */
    private fun executeNextTrade() {
        // Returns when no signal is pending, which ends a run and makes any queued rerun do
        // nothing.
        val signal = pendingSignal ?: return
        // For example, with a total of 3 and tradesExecuted at 3, this clears pendingSignal, so
        // queued reruns stop at the line above.
        if (tradesExecuted >= totalTradesToExecute) {
            Log.d(TAG, "All $totalTradesToExecute trades completed or attempted")
            pendingSignal = null
            return
        }
        // Each run uses one of the ten attempts for this trade. The bridge's failure path calls
        // back here without counting a trade, so repeated script failures end in the skip branch
        // below.
        if (tradeRetryCount < MAX_TRADE_RETRIES) {
            tradeRetryCount++
            Log.d(TAG, "Step 7 - Executing trade ${tradesExecuted + 1}/$totalTradesToExecute, attempt $tradeRetryCount/$MAX_TRADE_RETRIES for signal: $signal")

            // Decided on each run, as in login(): an MT4 URL or platform type selects the MT4
            // script, and anything else the MT5 one.
            val isMT4 = (webView.url?.contains("metatraderweb.app") == true) || (credentials.platformType == "MT4")
            val tradingScript = when {
                isMT4 -> createImprovedMT4TradingScript(signal)
                else -> createImprovedMT5TradingScript(signal)
            }

            // The result string comes back on the main thread once the script's top-level
            // expression has been evaluated, before any of its timers or promises run.
            webView.evaluateJavascript(tradingScript) { result ->
                Log.d(TAG, "Step 8 - Trade execution result: $result")
                if (result == "{}") { // the script's Promise: its outcome comes through AndroidTrader
                    Log.d(TAG, "Step 9 - Trade script running, waiting for AndroidTrader")
                    return@evaluateJavascript
                }
                try {
                    val cleanedResult = if (result.startsWith("\"") && result.endsWith("\"")) {
                        result.substring(1, result.length - 1).replace("\\\"", "\"")
                    } else {
                        result
                    }
                    val tradeResult = JSONObject(cleanedResult)
                    // Tested on the raw text before success, so a result that reports status
                    // executing is polled again after 5 s instead of being judged.
                    if (result.contains("\"status\":\"executing\"")) {
                        Log.d(TAG, "Step 9 - Trade execution in progress, waiting for final result...")
                        handler.postDelayed({ executeNextTrade() }, RETRY_DELAY_MS)
                    } else if (tradeResult.optBoolean("success", false)) {
                        Log.d(TAG, "Step 9 - Trade ${tradesExecuted + 1}/$totalTradesToExecute executed successfully: ${tradeResult.optString("message")}")
                        // Same bookkeeping as the bridge's onTradeSuccess: the retry count is
                        // reset, the trade is counted and callback is told, then either the next
                        // trade starts or the run ends.
                        tradeRetryCount = 0
                        tradesExecuted++
                        callback?.onTradeSuccess("Trade ${tradesExecuted}/$totalTradesToExecute executed successfully")
                        if (tradesExecuted < totalTradesToExecute) {
                            Log.d(TAG, "Proceeding to next trade")
                            executeNextTrade()
                        } else {
                            Log.d(TAG, "All $totalTradesToExecute trades completed")
                            pendingSignal = null
                        }
                    } else {
                        Log.e(TAG, "Step 9 - Trade failed: ${tradeResult.optString("error")}")
                        // A result without success true runs the same trade again after 5 s, using
                        // another of its ten attempts.
                        handler.postDelayed({ executeNextTrade() }, RETRY_DELAY_MS)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Step 9 - Error processing trade result: ${e.message}")
                    // Unparseable results are treated like failures and run the same trade again
                    // after 5 s.
                    handler.postDelayed({ executeNextTrade() }, RETRY_DELAY_MS)
                }
            }
        } else {
            // After ten attempts the trade is given up. It is reported as a failure but counted in
            // tradesExecuted, so trade 2 of 3 failing ten times moves the loop on to trade 3
            // instead of stopping.
            Log.e(TAG, "Max trade retries ($MAX_TRADE_RETRIES) reached for trade ${tradesExecuted + 1}, proceeding to next trade")
            tradeRetryCount = 0
            callback?.onTradeFailure("Max trade retries reached for trade ${tradesExecuted + 1}")
            tradesExecuted++
            executeNextTrade()
        }
    }

    private fun escapeJs(value: Any?): String {
        val text = value.toString()
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '\'' -> sb.append("\\'")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> if (c < ' ') sb.append(String.format(Locale.ROOT, "\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Builds the MT5 trade script with the signal written into it. It runs up to five attempts, 2
     * s apart. Each attempt searches for the symbol, opens it, opens the New Order form, fills
     * volume, take profit, stop loss and comment, checks the volume, and clicks the direction
     * button. It then waits up to 25 s for a confirmation, success, notification or error element.
     * Text with error, invalid, failed or rejected fails the attempt; otherwise onTradeSuccess is
     * called. Five failures call onTradeFailure.
     */
    private fun createImprovedMT5TradingScript(signal: Signal): String {
        // actionText appears only in the error message used when no direction button is found. The
        // direction itself is chosen inside the script from the boolean signal.type == BUY,
        // written as true or false, so any type other than BUY trades as a sell. The last button
        // whose text is exactly buy or buy by market (or the sell forms) wins; failing that, the
        // first matching trade-button class; failing that, the last button whose text contains buy
        // or long (or sell or short).
        val actionText = if (signal.type.uppercase() == "BUY") "Buy by Market" else "Sell by Market"

        // The symbol is trimmed, lowercased and its whitespace runs collapsed, so " EUR  USD"
        // becomes "eur usd". The script normalises each result row's symbol text the same way and
        // opens only an exact match, with two clicks 200 ms apart.
        val safeSymbol = escapeJs(signal.symbol.trim().lowercase().replace(Regex("\\s+"), " "))
        // Take profit is written into the script without quotes, as a JavaScript number. A
        // negative value becomes 0.0, which JavaScript reads as 0, and a field that then shows 0
        // or 0.0000 counts as set.
        val tpValue = if (signal.tp >= 0) signal.tp.toString() else "0.0"
        // Stop loss follows the same rule. Stop loss and take profit are filled alongside volume
        // and comment. A failure on either is only logged, and so is a mismatch in the later
        // check, so neither can fail an attempt.
        val slValue = if (signal.sl >= 0) signal.sl.toString() else "0.0"
        // Volume is also written without quotes, and a lots value of 0 or less becomes 0.01. If
        // the signal's volume cannot be set, 0.01 is tried. The later check requires a positive
        // value within 0.001 of the expected volume, so an attempt passes with the 0.01 fallback
        // only when the expected volume is itself 0.01.
        val volumeValue = if (signal.lots > 0) signal.lots.toString() else "0.01"
        // The comment is cut to 100 characters before escaping. In the form it gets a fixed suffix
        // appended, and an empty comment becomes just that suffix. A missing comment field is only
        // logged.
        val safeComment = escapeJs(signal.comment?.take(100) ?: "")

        // Helpers inside: waitForElement polls a CSS selector every 500 ms until its timeout and
        // resolves with the matches delayAfter ms after finding them; found at 3 s with delayAfter
        // 1000, it resolves at about 4 s. waitForElementByXPath does the same for an XPath and
        // wraps its single node in an array. safeClick tries click() up to three times.
        // setInputValueWithRetry looks up the field by XPath, then CSS, then fallback, sets it,
        // fires input, change and blur, and reads it back 300 ms later, trying up to three times
        // 1.5 s apart.
        return """(function() {
            try {
                const MAX_TRADE_ATTEMPTS = 5;
                const RETRY_DELAY_MS = 2000;
                const INPUT_CHECK_DELAY_MS = 1500;
                const MAX_INPUT_RETRIES = 3;

                function safeLog(message) {
                    try {
                        if (typeof AndroidTrader !== 'undefined' && typeof AndroidTrader.logMessage === 'function') {
                            AndroidTrader.logMessage(message);
                        } else {
                            console.log(message);
                        }
                    } catch (e) {
                        console.log('Logging failed: ' + (e.message || 'Unknown error'));
                    }
                }

                safeLog('Step 1 - JavaScript execution started for trade: $safeSymbol');
                safeLog('Signal details: ID=${escapeJs(signal.id)}, Symbol=$safeSymbol, Type=${escapeJs(signal.type)}, Price=${escapeJs(signal.price)}, TP=${tpValue}, SL=${slValue}, Lots=${volumeValue}, Comment=${safeComment}');

                function debugDOM(selector, context) {
                    try {
                        if (!context) context = 'Debug';
                        const elements = document.querySelectorAll(selector || '*');
                        safeLog(context + ': Found ' + elements.length + ' elements');
                        if (elements.length > 0) {
                            const sampleSize = Math.min(3, elements.length);
                            for (let i = 0; i < sampleSize; i++) {
                                const el = elements[i];
                                const classes = Array.from(el.classList || []).join('.');
                                safeLog(context + ' Element ' + i + ': Tag=' + el.tagName +
                                      ', Classes=' + classes +
                                      ', Text=' + (el.textContent || '').trim().substring(0, 50));
                            }
                        }
                    } catch (e) {
                        safeLog(context + ' debug failed: ' + (e.message || 'Unknown error'));
                    }
                }

                function waitForElement(selector, timeout, delayAfter) {
                    if (timeout === undefined) timeout = 30000;
                    if (delayAfter === undefined) delayAfter = 1000;
                    return new Promise(function(resolve, reject) {
                        var startTime = Date.now();
                        safeLog('Waiting for element: ' + selector);
                        function check() {
                            var elements = document.querySelectorAll(selector);
                            if (elements.length > 0) {
                                safeLog('Found ' + elements.length + ' elements for: ' + selector);
                                setTimeout(function() { resolve(elements); }, delayAfter);
                            } else if (Date.now() - startTime > timeout) {
                                debugDOM('body > *', 'Timeout DOM - ' + selector);
                                reject(new Error('Element not found after ' + timeout + 'ms: ' + selector));
                            } else {
                                setTimeout(check, 500);
                            }
                        }
                        check();
                    });
                }

                function waitForElementByXPath(xpath, timeout, delayAfter) {
                    if (timeout === undefined) timeout = 30000;
                    if (delayAfter === undefined) delayAfter = 1000;
                    return new Promise(function(resolve, reject) {
                        var startTime = Date.now();
                        safeLog('Waiting for element by XPath: ' + xpath);
                        function check() {
                            var result = document.evaluate(xpath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null);
                            var element = result.singleNodeValue;
                            if (element) {
                                safeLog('Found element for XPath: ' + xpath);
                                setTimeout(function() { resolve([element]); }, delayAfter);
                            } else if (Date.now() - startTime > timeout) {
                                debugDOM('body > *', 'Timeout DOM - XPath ' + xpath);
                                reject(new Error('Element not found after ' + timeout + 'ms: ' + xpath));
                            } else {
                                setTimeout(check, 500);
                            }
                        }
                        check();
                    });
                }

                function delay(ms) {
                    return new Promise(function(resolve) { setTimeout(resolve, ms); });
                }

                function safeClick(element, description) {
                    return new Promise(function(resolve, reject) {
                        var attempts = 0;
                        var MAX_RETRIES = 3;
                        function tryClick() {
                            attempts++;
                            try {
                                safeLog('Attempting to click ' + description + ' (attempt ' + attempts + ')');
                                if (!element || typeof element.click !== 'function') {
                                    throw new Error('Invalid element for clicking');
                                }
                                element.click();
                                safeLog('Successfully clicked ' + description);
                                resolve(true);
                            } catch (e) {
                                if (attempts >= MAX_RETRIES) {
                                    safeLog('Failed to click ' + description + ' after ' + MAX_RETRIES + ' attempts: ' + (e.message || 'Unknown error'));
                                    reject(new Error('Failed to click ' + description + ': ' + (e.message || 'Unknown error')));
                                } else {
                                    safeLog('Click failed, retrying in 500ms: ' + (e.message || 'Unknown error'));
                                    setTimeout(tryClick, 500);
                                }
                            }
                        }
                        tryClick();
                    });
                }

                function setInputValueWithRetry(selectorInfo, value, description, maxAttempts) {
                    if (maxAttempts === undefined) maxAttempts = MAX_INPUT_RETRIES;
                    return new Promise(function(resolve, reject) {
                        var attempts = 0;
                        function trySetValue() {
                            attempts++;
                            safeLog('Attempt ' + attempts + ' to set ' + description + ' to: ' + value);
                            var input = null;
                            if (selectorInfo.xpath) {
                                try {
                                    input = document.evaluate(selectorInfo.xpath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
                                    if (input) {
                                        safeLog('Found input using XPath: ' + selectorInfo.xpath);
                                    }
                                } catch (e) {
                                    safeLog('XPath evaluation failed: ' + (e.message || 'Unknown error'));
                                }
                            }
                            if (!input && selectorInfo.querySelector) {
                                input = document.querySelector(selectorInfo.querySelector);
                                if (input) {
                                    safeLog('Found input using querySelector: ' + selectorInfo.querySelector);
                                }
                            }
                            if (!input && selectorInfo.fallback) {
                                var inputs = document.querySelectorAll(selectorInfo.fallback);
                                if (inputs.length > 0) {
                                    input = inputs[0];
                                    safeLog('Found input using fallback selector');
                                }
                            }
                            if (!input) {
                                if (attempts >= maxAttempts) {
                                    debugDOM('input, textarea', 'Available inputs - ' + description);
                                    return reject(new Error(description + ' input not found after ' + maxAttempts + ' attempts'));
                                }
                                return delay(INPUT_CHECK_DELAY_MS).then(trySetValue);
                            }
                            try {
                                safeLog(description + ' input found. Current value: ' + (input.value || 'empty'));
                                input.focus();
                                input.select();
                                input.value = value;
                                input.dispatchEvent(new Event('input', { bubbles: true, cancelable: true }));
                                input.dispatchEvent(new Event('change', { bubbles: true, cancelable: true }));
                                input.dispatchEvent(new Event('blur', { bubbles: true, cancelable: true }));
                                delay(300).then(function() {
                                    var actualValue = input.value;
                                    safeLog(description + ' value after setting: ' + actualValue);
                                    var valuesMatch = actualValue === value.toString() ||
                                                     (value === "0" && actualValue === "0.0000") ||
                                                     (value === 0 && actualValue === "0.0000") ||
                                                     (description === 'volume' && parseFloat(actualValue) === parseFloat(value));
                                    if (!valuesMatch) {
                                        if (attempts >= maxAttempts) {
                                            safeLog('ERROR: Failed to set ' + description + ' - Expected: ' + value + ', Actual: ' + actualValue);
                                            return reject(new Error('Failed to set ' + description + ' value after ' + maxAttempts + ' attempts'));
                                        } else {
                                            safeLog('Value not set correctly, retrying... (Expected: ' + value + ', Got: ' + actualValue + ')');
                                            return delay(INPUT_CHECK_DELAY_MS).then(trySetValue);
                                        }
                                    } else {
                                        safeLog('SUCCESS: ' + description + ' successfully set to ' + value);
                                        resolve(actualValue);
                                    }
                                });
                            } catch (error) {
                                if (attempts >= maxAttempts) {
                                    return reject(new Error('Error setting ' + description + ': ' + (error.message || 'Unknown error')));
                                }
                                safeLog('Error setting value, retrying: ' + (error.message || 'Unknown error'));
                                delay(INPUT_CHECK_DELAY_MS).then(trySetValue);
                            }
                        }
                        trySetValue();
                    });
                }

                function attemptTrade(attemptNumber) {
                    return new Promise(function(resolve, reject) {
                        safeLog('Trade Attempt ' + attemptNumber + ' of ' + MAX_TRADE_ATTEMPTS + ' for $safeSymbol');
                        // Step 3: Locate and interact with search input
                        waitForElementByXPath('/html/body/div[2]/div[4]/div/label/input', 30000, 1500)
                            .then(function(searchInput) {
                                safeLog('Step 4 - Search input found, focusing');
                                if (!searchInput[0]) throw new Error('Search input element is null');
                                return safeClick(searchInput[0], 'search input').then(() => searchInput[0]);
                            })
                            .then(function(searchInput) {
                                safeLog('Step 5 - Clearing existing value...');
                                searchInput.value = '';
                                searchInput.dispatchEvent(new Event('input', { bubbles: true }));
                                return delay(500).then(() => searchInput);
                            })
                            .then(function(searchInput) {
                                safeLog('Step 6 - Setting symbol value to: $safeSymbol');
                                searchInput.value = '$safeSymbol';
                                searchInput.dispatchEvent(new Event('input', { bubbles: true }));
                                searchInput.dispatchEvent(new KeyboardEvent('keydown', { key: 'Enter', bubbles: true }));
                                searchInput.blur(); // Ensure search input loses focus to trigger results
                                return delay(2000);
                            })
                            .then(function() {
                                safeLog('Step 7 - Waiting for symbol search result...');
                                debugDOM('.name.svelte-19bwscl', 'Search results DOM');
                                return waitForElement('.name.svelte-19bwscl', 15000, 1000);
                            })
                            .then(function(symbolElements) {
                                safeLog('Step 8 - Processing symbol search results... Found ' + symbolElements.length + ' elements');
                                var symbolLower = '$safeSymbol'.toLowerCase().trim().replace(/\s+/g, ' ');
                                var matchingElement = Array.from(symbolElements).find(function(el) {
                                    var symbolSpan = el.querySelector('.symbol.svelte-19bwscl');
                                    if (symbolSpan) {
                                        var text = symbolSpan.textContent.toLowerCase().trim().replace(/\s+/g, ' ');
                                        return text === symbolLower;
                                    }
                                    return false;
                                });
                                if (!matchingElement) {
                                    throw new Error('No matching symbol found in search results for: $safeSymbol');
                                }
                                safeLog('Step 9 - Performing double-click on symbol search result...');
                                return safeClick(matchingElement, 'symbol search result first click')
                                    .then(() => delay(200))
                                    .then(() => safeClick(matchingElement, 'symbol search result second click'));
                            })
                            .then(function() {
                                safeLog('Step 10 - Waiting for chart to load...');
                                return waitForElement('canvas, .chart-container, div[class*="chart"]', 10000, 1000);
                            })
                            .then(function(chartElements) {
                                safeLog('Step 11 - Chart loaded, waiting for New Order button...');
                                debugDOM('.icon-button.svelte-1iwf8ix.withText', 'New Order button DOM');
                                return waitForElement('.icon-button.svelte-1iwf8ix.withText', 10000, 1000);
                            })
                            .then(function(newOrderElements) {
                                safeLog('Step 12 - Clicking New Order button...');
                                var newOrderButton = Array.from(newOrderElements).find(function(el) {
                                    return el.getAttribute('title') === 'Show Trade Form (F9)' || 
                                           el.querySelector('.button-text.svelte-1iwf8ix')?.textContent.trim() === 'New Order';
                                });
                                if (!newOrderButton) {
                                    throw new Error('New Order button not found with expected title or text');
                                }
                                return safeClick(newOrderButton, 'New Order button');
                            })
                            .then(function() {
                                safeLog('Step 13 - Waiting for trade form...');
                                return waitForElementByXPath('/html/body/div[2]/div[3]/div/div[2]/div/div[2]/div[1]/div[1]/div[1]/div/div/label/input', 10000, 1000);
                            })
                            .then(function() {
                                safeLog('Step 14 - Setting trade parameters...');
                                debugDOM('input, div[class*="form"]', 'Trade form inputs');
                                var setVolumePromise = setInputValueWithRetry({
                                    xpath: '/html/body/div[2]/div[3]/div/div[2]/div/div[2]/div[1]/div[1]/div[1]/div/div/label/input',
                                    querySelector: 'div.market.svelte-h613k0 input[type="text"][inputmode="decimal"]:not([class*="tp"]):not([class*="sl"])',
                                    fallback: 'input[class*="volume"], input[name*="lots"]'
                                }, $volumeValue, 'volume')
                                .catch(function(error) {
                                    safeLog('Error setting volume: ' + (error.message || 'Unknown error'));
                                    return setInputValueWithRetry({
                                        xpath: '/html/body/div[2]/div[3]/div/div[2]/div/div[2]/div[1]/div[1]/div[1]/div/div/label/input',
                                        querySelector: 'div.market.svelte-h613k0 input[type="text"][inputmode="decimal"]:not([class*="tp"]):not([class*="sl"])',
                                        fallback: 'input[class*="volume"], input[name*="lots"]'
                                    }, "0.01", 'volume (fallback)')
                                    .catch(function(fallbackError) {
                                        throw new Error('Failed to set volume: ' + (error.message || 'Unknown error') + '; Fallback failed: ' + (fallbackError.message || 'Unknown error'));
                                    });
                                });
                                var setTakeProfitPromise = setInputValueWithRetry({
                                    xpath: '/html/body/div[2]/div[3]/div/div[2]/div/div[2]/div[1]/div[1]/div[3]/div/label/input',
                                    querySelector: 'div.tp.svelte-h613k0 input[type="text"][inputmode="decimal"]',
                                    fallback: 'input[class*="take-profit"], input[name*="tp"]'
                                }, $tpValue, 'take profit')
                                .catch(function(error) {
                                    safeLog('Error setting take profit: ' + (error.message || 'Unknown error'));
                                    return Promise.resolve();
                                });
                                var setStopLossPromise = setInputValueWithRetry({
                                    xpath: '/html/body/div[2]/div[3]/div/div[2]/div/div[2]/div[1]/div[1]/div[2]/div/label/input',
                                    querySelector: 'div.sl.svelte-h613k0 input[type="text"][inputmode="decimal"]',
                                    fallback: 'input[class*="stop-loss"], input[name*="sl"]'
                                }, $slValue, 'stop loss')
                                .catch(function(error) {
                                    safeLog('Error setting stop loss: ' + (error.message || 'Unknown error'));
                                    return Promise.resolve();
                                });
                                var setCommentPromise = delay(500).then(function() {
                                    return waitForElement('div.comment input[type="text"], input[class*="comment"], textarea', 5000, 800)
                                        .then(function(commentInput) {
                                            safeLog('Comment field found, setting value');
                                            var commentValue = '${safeComment}'.length > 0 ? '${safeComment}-Autoforex' : '-Autoforex';
                                            commentInput[0].focus();
                                            commentInput[0].value = commentValue;
                                            commentInput[0].dispatchEvent(new Event('input', { bubbles: true }));
                                            commentInput[0].dispatchEvent(new Event('change', { bubbles: true }));
                                            safeLog('Comment set to: ' + commentValue);
                                            return delay(1000);
                                        })
                                        .catch(function(error) {
                                            safeLog('Comment field not found: ' + (error.message || 'Unknown error'));
                                            return Promise.resolve();
                                        });
                                });
                                return Promise.all([
                                    setVolumePromise,
                                    setCommentPromise,
                                    setTakeProfitPromise,
                                    setStopLossPromise
                                ]);
                            })
                            .then(function() {
                                safeLog('Step 15 - Verifying trade parameters...');
                                var volumeInput = document.evaluate('/html/body/div[2]/div[3]/div/div[2]/div/div[2]/div[1]/div[1]/div[1]/div/div/label/input', document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
                                if (volumeInput) {
                                    var volumeValue = volumeInput.value;
                                    safeLog('VOLUME CHECK: Expected=$volumeValue, Actual=' + volumeValue);
                                    var parsedVolume = parseFloat(volumeValue);
                                    var expectedVolume = parseFloat($volumeValue);
                                    if (isNaN(parsedVolume) || parsedVolume <= 0) {
                                        throw new Error('Invalid volume set: ' + volumeValue);
                                    } else if (Math.abs(parsedVolume - expectedVolume) > 0.001) {
                                        throw new Error('Volume mismatch: Expected $volumeValue, got ' + volumeValue);
                                    }
                                    safeLog('✓ VOLUME VERIFIED: ' + volumeValue);
                                } else {
                                    throw new Error('Volume input not found during verification');
                                }
                                var tpInput = document.evaluate('/html/body/div[2]/div[3]/div/div[2]/div/div[2]/div[1]/div[1]/div[3]/div/label/input', document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
                                if (tpInput) {
                                    var tpValue = tpInput.value;
                                    safeLog('TAKE PROFIT CHECK: Expected=$tpValue, Actual=' + tpValue);
                                    if ((parseFloat($tpValue) === 0 && tpValue === '0.0000') || tpValue === $tpValue) {
                                        safeLog('✓ TAKE PROFIT VERIFIED: ' + tpValue);
                                    } else {
                                        safeLog('✗ TAKE PROFIT MISMATCH: Expected $tpValue, Actual=' + tpValue);
                                    }
                                }
                                var slInput = document.evaluate('/html/body/div[2]/div[3]/div/div[2]/div/div[2]/div[1]/div[1]/div[2]/div/label/input', document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
                                if (slInput) {
                                    var slValue = slInput.value;
                                    safeLog('STOP LOSS CHECK: Expected=$slValue, Actual=' + slValue);
                                    if ((parseFloat($slValue) === 0 && slValue === '0.0000') || slValue === $slValue) {
                                        safeLog('✓ STOP LOSS VERIFIED: ' + slValue);
                                    } else {
                                        safeLog('✗ STOP LOSS MISMATCH: Expected $slValue, Actual=' + slValue);
                                    }
                                }
                                safeLog('Step 16 - Clicking signal direction button...');
                                var tradeButtons = document.querySelectorAll('button, div[role="button"]');
                                var actionButton = null;
                                tradeButtons.forEach(function(button) {
                                    var buttonText = (button.textContent || '').trim().toLowerCase();
                                    if ((${signal.type.uppercase() == "BUY"} && (buttonText === 'buy by market' || buttonText === 'buy')) ||
                                        (!${signal.type.uppercase() == "BUY"} && (buttonText === 'sell by market' || buttonText === 'sell'))) {
                                        actionButton = button;
                                        safeLog('Found exact match button: ' + buttonText);
                                    }
                                });
                                if (!actionButton) {
                                    var classBased = document.querySelectorAll(
                                        ${signal.type.uppercase() == "BUY"} ? 'button.trade-button:not(.red)' : 'button.trade-button.red'
                                    );
                                    if (classBased.length > 0) {
                                        actionButton = classBased[0];
                                        safeLog('Found trade button with class selector');
                                    }
                                }
                                if (!actionButton) {
                                    tradeButtons.forEach(function(button) {
                                        var buttonText = (button.textContent || '').toLowerCase();
                                        if ((${signal.type.uppercase() == "BUY"} && (buttonText.includes('buy') || buttonText.includes('long'))) ||
                                            (!${signal.type.uppercase() == "BUY"} && (buttonText.includes('sell') || buttonText.includes('short')))) {
                                            actionButton = button;
                                            safeLog('Found fallback button with text: ' + buttonText);
                                        }
                                    });
                                }
                                if (!actionButton) {
                                    throw new Error('No signal direction button found for $actionText');
                                }
                                safeLog('Clicking button: ' + actionButton.tagName +
                                       ', Classes: ' + Array.from(actionButton.classList || []).join('.') +
                                       ', Text: ' + (actionButton.textContent || '').trim());
                                actionButton.click();
                                actionButton.dispatchEvent(new MouseEvent('mousedown', { bubbles: true }));
                                actionButton.dispatchEvent(new MouseEvent('mouseup', { bubbles: true }));
                                actionButton.dispatchEvent(new MouseEvent('click', { bubbles: true }));
                                safeLog('Step 17 - Waiting for trade confirmation...');
                                return waitForElement('.trade-confirmation.svelte-1mvz7f, .success-message, div[class*="success"], div[class*="notification"], div[class*="error"]', 25000, 1000);
                            })
                            .then(function(elements) {
                                safeLog('Step 18 - Trade confirmation elements found: ' + elements.length);
                                var errorElement = Array.from(elements).find(function(el) {
                                    var text = (el.textContent || '').toLowerCase();
                                    return text.includes('error') || text.includes('invalid') || text.includes('failed') || text.includes('rejected');
                                });
                                if (errorElement) {
                                    var errorText = (errorElement.textContent || '').trim();
                                    safeLog('Trade error detected: ' + errorText);
                                    throw new Error('Trade failed: ' + errorText);
                                }
                                var successElement = Array.from(elements).find(function(el) {
                                    var text = (el.textContent || '').toLowerCase();
                                    return text.includes('success') || text.includes('executed') || text.includes('order') || text.includes('confirmation');
                                });
                                var message = successElement ? (successElement.textContent || '').trim() : 'Trade executed successfully';
                                safeLog('Trade successful: ' + message);
                                AndroidTrader.onTradeSuccess('Trade executed successfully for $safeSymbol ${escapeJs(signal.type)}');
                                resolve({ success: true, message: message });
                            })
                            .catch(function(error) {
                                safeLog('Trade attempt ' + attemptNumber + ' failed: ' + (error.message || 'Unknown error'));
                                reject(error);
                            });
                    });
                }

                function executeTradeWithRetries() {
                    return new Promise(function(resolve, reject) {
                        var lastError = null;
                        var attempt = 1;
                        function tryNextAttempt() {
                            if (attempt > MAX_TRADE_ATTEMPTS) {
                                safeLog('All trade attempts failed');
                                AndroidTrader.onTradeFailure('Trade execution failed: ' + (lastError ? lastError.message : 'Unknown error'));
                                resolve(JSON.stringify({ success: false, error: lastError ? lastError.message : 'Unknown error' }));
                                return;
                            }
                            attemptTrade(attempt)
                                .then(function(result) {
                                    resolve(JSON.stringify(result));
                                })
                                .catch(function(error) {
                                    lastError = error;
                                    safeLog('Attempt ' + attempt + ' failed: ' + (error.message || 'Unknown error'));
                                    attempt++;
                                    setTimeout(tryNextAttempt, RETRY_DELAY_MS);
                                });
                        }
                        tryNextAttempt();
                    });
                }

                safeLog('Step 2 - Starting trade execution with retries');
                return executeTradeWithRetries()
                    .then(function(result) {
                        safeLog('Step 19 - Trade execution completed');
                        return result;
                    })
                    .catch(function(error) {
                        safeLog('Step 20 - Uncaught error in trade execution: ' + (error.message || 'Unknown error'));
                        AndroidTrader.onTradeFailure('Trade execution failed: ' + (error.message || 'Unknown error'));
                        return JSON.stringify({ success: false, error: error.message || 'Unknown error' });
                    });
            } catch (error) {
                safeLog('Step 21 - Uncaught error in script: ' + (error.message || 'Unknown error'));
                AndroidTrader.onTradeFailure('Trade execution failed: ' + (error.message || 'Unknown error'));
                return JSON.stringify({ success: false, error: error.message || 'Unknown error' });
            }
        })();
        """.trimIndent()
    }

    /**
     * Builds the MT4 trade script. Each attempt waits 2 s, then waits for a market watch panel. It
     * clicks the first element whose text contains the symbol and clicks the first New Order
     * button. After another 2 s it fills symbol, volume, stop loss, take profit, order type and
     * comment together, checks the volume, clicks the first OK, Buy, Sell or submit button, and
     * waits up to 20 s for a confirmation element. A step that throws is retried after 2 s until
     * the fifth attempt, which calls onTradeFailure. It returns a Promise, so Kotlin sees {}.
     */
    private fun createImprovedMT4TradingScript(signal: Signal): String {
        // Written as buy or sell into the order type select. If the select has no option with that
        // value, the read-back does not match, and the failure is only logged.
        val actionText = if (signal.type.uppercase() == "BUY") "buy" else "sell"
        // Normalised as in the MT5 script, but here the match is by substring over div, li, span,
        // td, tr, a and button elements, in document order. The element clicked is the first of
        // these, one with no matching ancestor, for example a wrapper around the whole list when
        // the symbol appears in it.
        val safeSymbol = escapeJs(signal.symbol.trim().lowercase().replace(Regex("\\s+"), " "))
        // Take profit is written without quotes as a number, and a negative value becomes 0.0. In
        // this script a zero counts as set when the field shows 0 or 0.00.
        val tpValue = if (signal.tp >= 0) signal.tp.toString() else "0.0"
        // Stop loss follows the same rule. Failures on stop loss, take profit, symbol, order type
        // and comment are logged and ignored, so only the volume can fail the form step.
        val slValue = if (signal.sl >= 0) signal.sl.toString() else "0.0"
        // A lots value of 0 or less becomes 0.01. The volume fallback selector takes the first
        // text input whose id is neither stoploss nor takeprofit. The volume check must then find
        // an input by id, name or class, or the attempt fails.
        val volumeValue = if (signal.lots > 0) signal.lots.toString() else "0.01"
        // Cut to 150 characters here before escaping. In the form the comment gets the same fixed
        // suffix as on MT5.
        val safeComment = escapeJs(signal.comment?.take(150) ?: "")

        // Inside, queryAll splits a selector list on commas and keeps the order of the parts. For
        // example, 'button:contains("OK"), button.submit' yields buttons whose text includes OK
        // before any button.submit, so the [0] clicked by the New Order and submit steps comes
        // from the earliest part that matched. waitForElement, safeClick and
        // setInputValueWithRetry work as in the MT5 script, but fields are looked up by CSS and
        // fallback only. At the end, error text in any confirmation element calls onTradeFailure;
        // otherwise the first element's text is reported as success.
        return """(function() {
            try {
                const MAX_TRADE_ATTEMPTS = 5;
                const RETRY_DELAY_MS = 2000;
                const INPUT_CHECK_DELAY_MS = 1500;
                const MAX_INPUT_RETRIES = 3;

                function safeLog(message) {
                    try {
                        if (typeof AndroidTrader !== 'undefined' && typeof AndroidTrader.logMessage === 'function') {
                            AndroidTrader.logMessage(message);
                        } else {
                            console.log(message);
                        }
                    } catch (e) {
                        console.log('Logging failed: ' + (e.message || 'Unknown error'));
                    }
                }

                safeLog('Step 1 - JavaScript execution started for MT4 trade: $safeSymbol');
                safeLog('Signal details: ID=${escapeJs(signal.id)}, Symbol=$safeSymbol, Type=${escapeJs(signal.type)}, Price=${escapeJs(signal.price)}, TP=${tpValue}, SL=${slValue}, Lots=${volumeValue}, Comment=${safeComment}');

                function debugDOM(selector, context) {
                    try {
                        if (!context) context = 'Debug';
                        const elements = document.querySelectorAll(selector || '*');
                        safeLog(context + ': Found ' + elements.length + ' elements');
                        if (elements.length > 0) {
                            const sampleSize = Math.min(3, elements.length);
                            for (let i = 0; i < sampleSize; i++) {
                                const el = elements[i];
                                const classes = Array.from(el.classList || []).join('.');
                                safeLog(context + ' Element ' + i + ': Tag=' + el.tagName +
                                      ', Classes=' + classes +
                                      ', Text=' + (el.textContent || '').trim().substring(0, 50));
                            }
                        }
                    } catch (e) {
                        safeLog(context + ' debug failed: ' + (e.message || 'Unknown error'));
                    }
                }

                // CSS has no :contains("text"): a part of the selector with it matches the elements whose text holds it
                function queryAll(selector) {
                    return selector.split(/,\s*/).reduce(function(found, part) {
                        var text = part.match(/^(.*):contains\("(.*)"\)$/);
                        var elements = Array.from(document.querySelectorAll(text ? text[1] : part));
                        return found.concat(text ? elements.filter(function(el) { return (el.textContent || '').includes(text[2]); }) : elements);
                    }, []);
                }

                function waitForElement(selector, timeout, delayAfter) {
                    if (timeout === undefined) timeout = 30000;
                    if (delayAfter === undefined) delayAfter = 1000;
                    return new Promise(function(resolve, reject) {
                        var startTime = Date.now();
                        safeLog('Waiting for element: ' + selector);
                        function check() {
                            var elements = queryAll(selector);
                            if (elements.length > 0) {
                                safeLog('Found ' + elements.length + ' elements for: ' + selector);
                                setTimeout(function() { resolve(elements); }, delayAfter);
                            } else if (Date.now() - startTime > timeout) {
                                debugDOM('body > *', 'Timeout DOM - ' + selector);
                                reject(new Error('Element not found after ' + timeout + 'ms: ' + selector));
                            } else {
                                setTimeout(check, 500);
                            }
                        }
                        check();
                    });
                }

                function delay(ms) {
                    return new Promise(function(resolve) { setTimeout(resolve, ms); });
                }

                function safeClick(element, description) {
                    return new Promise(function(resolve, reject) {
                        var attempts = 0;
                        var MAX_RETRIES = 3;
                        function tryClick() {
                            attempts++;
                            try {
                                safeLog('Attempting to click ' + description + ' (attempt ' + attempts + ')');
                                if (!element || typeof element.click !== 'function') {
                                    throw new Error('Invalid element for clicking');
                                }
                                element.click();
                                safeLog('Successfully clicked ' + description);
                                resolve(true);
                            } catch (e) {
                                if (attempts >= MAX_RETRIES) {
                                    safeLog('Failed to click ' + description + ' after ' + MAX_RETRIES + ' attempts: ' + (e.message || 'Unknown error'));
                                    reject(new Error('Failed to click ' + description + ': ' + (e.message || 'Unknown error')));
                                } else {
                                    safeLog('Click failed, retrying in 500ms: ' + (e.message || 'Unknown error'));
                                    setTimeout(tryClick, 500);
                                }
                            }
                        }
                        tryClick();
                    });
                }

                function setInputValueWithRetry(selectorInfo, value, description, maxAttempts) {
                    if (maxAttempts === undefined) maxAttempts = MAX_INPUT_RETRIES;
                    return new Promise(function(resolve, reject) {
                        var attempts = 0;
                        function trySetValue() {
                            attempts++;
                            safeLog('Attempt ' + attempts + ' to set ' + description + ' to: ' + value);
                            var input = null;
                            if (selectorInfo.querySelector) {
                                input = document.querySelector(selectorInfo.querySelector);
                                if (input) {
                                    safeLog('Found input using querySelector: ' + selectorInfo.querySelector);
                                }
                            }
                            if (!input && selectorInfo.fallback) {
                                var inputs = document.querySelectorAll(selectorInfo.fallback);
                                if (inputs.length > 0) {
                                    input = inputs[0];
                                    safeLog('Found input using fallback selector');
                                }
                            }
                            if (!input) {
                                if (attempts >= maxAttempts) {
                                    debugDOM('input, select', 'Available inputs - ' + description);
                                    return reject(new Error(description + ' input not found after ' + maxAttempts + ' attempts'));
                                }
                                return delay(INPUT_CHECK_DELAY_MS).then(trySetValue);
                            }
                            try {
                                safeLog(description + ' input found. Current value: ' + (input.value || 'empty'));
                                input.focus();
                                input.select();
                                input.value = value;
                                input.dispatchEvent(new Event('input', { bubbles: true, cancelable: true }));
                                input.dispatchEvent(new Event('change', { bubbles: true, cancelable: true }));
                                input.dispatchEvent(new Event('blur', { bubbles: true, cancelable: true }));
                                delay(300).then(function() {
                                    var actualValue = input.value;
                                    safeLog(description + ' value after setting: ' + actualValue);
                                    var valuesMatch = actualValue === value.toString() ||
                                                     (value === "0" && actualValue === "0.00") ||
                                                     (value === 0 && actualValue === "0.00") ||
                                                     (description === 'volume' && parseFloat(actualValue) === parseFloat(value));
                                    if (!valuesMatch) {
                                        if (attempts >= maxAttempts) {
                                            safeLog('ERROR: Failed to set ' + description + ' - Expected: ' + value + ', Actual: ' + actualValue);
                                            return reject(new Error('Failed to set ' + description + ' value after ' + maxAttempts + ' attempts'));
                                        } else {
                                            safeLog('Value not set correctly, retrying... (Expected: ' + value + ', Got: ' + actualValue + ')');
                                            return delay(INPUT_CHECK_DELAY_MS).then(trySetValue);
                                        }
                                    } else {
                                        safeLog('SUCCESS: ' + description + ' successfully set to ' + value);
                                        resolve(actualValue);
                                    }
                                });
                            } catch (error) {
                                if (attempts >= maxAttempts) {
                                    return reject(new Error('Error setting ' + description + ': ' + (error.message || 'Unknown error')));
                                }
                                safeLog('Error setting value, retrying: ' + (error.message || 'Unknown error'));
                                delay(INPUT_CHECK_DELAY_MS).then(trySetValue);
                            }
                        }
                        trySetValue();
                    });
                }

                function findSymbolInDOM(symbol) {
                    safeLog('Searching DOM for symbol: ' + symbol);
                    var allElements = document.querySelectorAll('div, li, span, td, tr, a, button');
                    var symbolLower = symbol.toLowerCase().trim().replace(/\s+/g, ' ');
                    safeLog('Examining ' + allElements.length + ' elements for symbol match');
                    var matchingElements = Array.from(allElements).filter(function(item) {
                        var text = (item.textContent || '').toLowerCase().trim().replace(/\s+/g, ' ');
                        return text.includes(symbolLower);
                    });
                    if (matchingElements.length > 0) {
                        safeLog('Found ' + matchingElements.length + ' potential matches for: ' + symbol);
                        matchingElements.slice(0, 5).forEach(function(el, idx) {
                            safeLog('Match ' + idx + ': ' +
                                   el.tagName + ' with text: ' +
                                   (el.textContent || '').trim().substring(0, 50));
                        });
                    } else {
                        safeLog('No matches found for symbol: ' + symbol);
                    }
                    return matchingElements;
                }

                function attemptTrade(attemptNumber) {
                    return new Promise(function(resolve, reject) {
                        safeLog('Trade Attempt ' + attemptNumber + ' of ' + MAX_TRADE_ATTEMPTS + ' for $safeSymbol');
                        delay(2000).then(function() {
                            safeLog('Step 3 - Looking for market watch panel...');
                            return waitForElement('#marketWatchPanel, #marketwatch, .market-watch, .symbol-list', 30000, 1500);
                        }).then(function(marketWatch) {
                            safeLog('Step 4 - Market watch panel found, searching for symbol...');
                            debugDOM('#marketWatchPanel li, .symbol-list li', 'Market watch symbols');
                            return findSymbolInDOM('$safeSymbol');
                        }).then(function(symbolItems) {
                            safeLog('Step 5 - Found ' + symbolItems.length + ' symbol items');
                            if (symbolItems.length === 0) {
                                throw new Error('Symbol $safeSymbol not found in market watch');
                            }
                            var bestMatch = symbolItems[0];
                            safeLog('Step 6 - Clicking symbol: ' + (bestMatch.textContent || '').trim());
                            return safeClick(bestMatch, 'symbol item');
                        }).then(function() {
                            safeLog('Step 7 - Opening new order dialog...');
                            return waitForElement('button:contains("New Order"), button:contains("Order"), button.new-order', 10000, 1000);
                        }).then(function(newOrderButtons) {
                            safeLog('Step 8 - Clicking New Order button...');
                            return safeClick(newOrderButtons[0], 'New Order button');
                        }).then(function() {
                            return delay(2000);
                        }).then(function() {
                            safeLog('Step 9 - Setting trade parameters...');
                            debugDOM('input, select', 'Order form inputs');
                            var setSymbolPromise = setInputValueWithRetry({
                                querySelector: 'select#symbol, select[name="symbol"], select.symbol',
                                fallback: 'select'
                            }, '$safeSymbol', 'symbol')
                            .catch(function(error) {
                                safeLog('Error setting symbol: ' + (error.message || 'Unknown error'));
                                return Promise.resolve();
                            });
                            var setVolumePromise = setInputValueWithRetry({
                                querySelector: 'input#volume, input[name="volume"], input.lots',
                                fallback: 'input[type="text"]:not([id="stoploss"]):not([id="takeprofit"])'
                            }, $volumeValue, 'volume')
                            .catch(function(error) {
                                safeLog('Error setting volume, attempting fallback lotsize 0.01: ' + (error.message || 'Unknown error'));
                                return setInputValueWithRetry({
                                    querySelector: 'input#volume, input[name="volume"], input.lots',
                                    fallback: 'input[type="text"]:not([id="stoploss"]):not([id="takeprofit"])'
                                }, "0.01", 'volume (fallback)')
                                .catch(function(fallbackError) {
                                    safeLog('ERROR: Failed to set fallback volume: ' + (fallbackError.message || 'Unknown error'));
                                    throw new Error('Failed to set volume: ' + (error.message || 'Unknown error'));
                                });
                            });
                            var setStopLossPromise = setInputValueWithRetry({
                                querySelector: 'input#stoploss, input[name="stoploss"], input.stop-loss',
                                fallback: 'input[id*="stoploss"], input[name*="sl"]'
                            }, $slValue, 'stop loss')
                            .catch(function(error) {
                                safeLog('Error setting stop loss: ' + (error.message || 'Unknown error'));
                                return Promise.resolve();
                            });
                            var setTakeProfitPromise = setInputValueWithRetry({
                                querySelector: 'input#takeprofit, input[name="takeprofit"], input.take-profit',
                                fallback: 'input[id*="takeprofit"], input[name*="tp"]'
                            }, $tpValue, 'take profit')
                            .catch(function(error) {
                                safeLog('Error setting take profit: ' + (error.message || 'Unknown error'));
                                return Promise.resolve();
                            });
                            var setTypePromise = setInputValueWithRetry({
                                querySelector: 'select#ordertype, select[name="type"], select.order-type',
                                fallback: 'select:not([id="symbol"])'
                            }, '$actionText', 'order type')
                            .catch(function(error) {
                                safeLog('Error setting order type: ' + (error.message || 'Unknown error'));
                                return Promise.resolve();
                            });
                            var setCommentPromise = delay(500).then(function() {
                                try {
                                    return waitForElement('input#comment, input[name="comment"], input.comment', 5000, 800)
                                    .then(function(commentInput) {
                                        safeLog('Comment field found, setting value');
                                        var commentValue = '${safeComment}'.length > 0 ? '${safeComment}-Autoforex' : '-Autoforex';
                                        commentInput[0].focus();
                                        commentInput[0].value = commentValue;
                                        commentInput[0].dispatchEvent(new Event('input', { bubbles: true }));
                                        commentInput[0].dispatchEvent(new Event('change', { bubbles: true }));
                                        safeLog('Comment set to: ' + commentValue);
                                        return delay(1000);
                                    })
                                    .catch(function(error) {
                                        safeLog('Comment field not found: ' + (error.message || 'Unknown error'));
                                        return Promise.resolve();
                                    });
                                } catch (error) {
                                    safeLog('Error setting comment: ' + (error.message || 'Unknown error'));
                                    return Promise.resolve();
                                }
                            });
                            return Promise.all([
                                setSymbolPromise,
                                setVolumePromise,
                                setStopLossPromise,
                                setTakeProfitPromise,
                                setTypePromise,
                                setCommentPromise
                            ]);
                        }).then(function() {
                            safeLog('Step 10 - Verifying trade parameters...');
                            var volumeInput = document.querySelector('input#volume, input[name="volume"], input.lots');
                            if (volumeInput) {
                                var volumeValue = volumeInput.value;
                                safeLog('VOLUME CHECK: Expected=$volumeValue, Actual=' + volumeValue);
                                var parsedVolume = parseFloat(volumeValue);
                                var expectedVolume = parseFloat($volumeValue);
                                if (isNaN(parsedVolume) || parsedVolume <= 0) {
                                    safeLog('✗ VOLUME INVALID: Value=' + volumeValue + ' is invalid or zero');
                                    throw new Error('Invalid volume set: ' + volumeValue);
                                } else if (Math.abs(parsedVolume - expectedVolume) > 0.001) {
                                    safeLog('✗ VOLUME MISMATCH: Expected $volumeValue, Actual=' + volumeValue);
                                    throw new Error('Volume mismatch: Expected $volumeValue, got ' + volumeValue);
                                } else {
                                    safeLog('✓ VOLUME VERIFIED: ' + volumeValue);
                                }
                            } else {
                                safeLog('✗ VOLUME INPUT NOT FOUND');
                                throw new Error('Volume input not found during verification');
                            }
                            safeLog('Step 11 - Clicking trade button...');
                            return waitForElement('button:contains("OK"), button:contains("Buy"), button:contains("Sell"), button.submit', 10000, 1000);
                        }).then(function(submitButtons) {
                            safeLog('Step 12 - Clicking submit button...');
                            return safeClick(submitButtons[0], 'Submit button');
                        }).then(function() {
                            safeLog('Step 13 - Waiting for trade confirmation...');
                            return waitForElement('.trade-confirmation, .success-message, div:contains("Order"), div:contains("executed")', 20000, 1000);
                        }).then(function(elements) {
                            safeLog('Step 14 - Trade confirmation elements found: ' + elements.length);
                            var errorElement = Array.from(elements).find(function(el) {
                                var text = (el.textContent || '').toLowerCase();
                                return text.includes('error') || text.includes('invalid') || text.includes('failed');
                            });
                            if (errorElement) {
                                var errorText = (errorElement.textContent || '').trim();
                                safeLog('Trade error detected: ' + errorText);
                                AndroidTrader.onTradeFailure('Trade failed: ' + errorText);
                                reject(new Error('Trade failed: ' + errorText));
                            } else {
                                var successText = (elements[0].textContent || '').trim();
                                safeLog('Trade successful: ' + successText);
                                AndroidTrader.onTradeSuccess('Trade executed successfully: ' + successText);
                                resolve({ success: true, message: 'Trade executed successfully: ' + successText });
                            }
                        }).catch(function(error) {
                            safeLog('Trade attempt ' + attemptNumber + ' failed: ' + (error.message || 'Unknown error'));
                            if (attemptNumber < MAX_TRADE_ATTEMPTS) {
                                safeLog('Retrying trade, attempt ' + (attemptNumber + 1));
                                return delay(RETRY_DELAY_MS).then(function() {
                                    return attemptTrade(attemptNumber + 1);
                                });
                            } else {
                                safeLog('Max trade attempts reached');
                                AndroidTrader.onTradeFailure('Max trade attempts reached: ' + (error.message || 'Unknown error'));
                                reject(new Error('Max trade attempts reached: ' + (error.message || 'Unknown error')));
                            }
                        });
                    });
                }

                safeLog('Step 2 - Initiating trade attempt...');
                return attemptTrade(1).then(function(result) {
                    return JSON.stringify(result);
                }).catch(function(error) {
                    return JSON.stringify({ success: false, error: error.message });
                });
            } catch (e) {
                safeLog('Unexpected error in trade script: ' + (e.message || 'Unknown error'));
                if (typeof AndroidTrader !== 'undefined' && typeof AndroidTrader.onTradeFailure === 'function') {
                    AndroidTrader.onTradeFailure('Unexpected error: ' + (e.message || 'Unknown error'));
                }
                return JSON.stringify({ success: false, error: 'Unexpected error: ' + (e.message || 'Unknown error') });
            }
        })();
        """.trimIndent()
    }
}
