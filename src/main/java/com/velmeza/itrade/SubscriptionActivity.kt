/*
 * Sells a subscription through a hosted payment page in an embedded WebView and records the result
 * locally. On start it reads the stored active flag and expiry from SharedPreferences and goes
 * straight to LicenseActivity while the expiry is still in the future. A button tap, gated by a
 * one-minute cooldown and an atomic in-progress flag, builds the payment URL and loads it, and the
 * WebView client watches navigations for success or cancel/failure URLs. A success URL triggers a
 * backend update with one delayed retry, and only a successful response stores the 30-day expiry
 * and moves on.
 */
package com.velmeza.itrade

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.velmeza.itrade.api.ApiService
import com.velmeza.itrade.api.SubscriptionRequest
import com.velmeza.itrade.api.SubscriptionResponse

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubscriptionActivity : AppCompatActivity() {

    private lateinit var subscribeButton: MaterialButton
    private lateinit var subscriptionStatusText: TextView
    private lateinit var subscriptionCard: MaterialCardView
    private lateinit var progressBar: ProgressBar
    private lateinit var paymentWebView: WebView
    private lateinit var webviewLoadingProgress: ProgressBar
    private lateinit var prefs: SharedPreferences
    private lateinit var apiService: ApiService
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Read from the launching Intent's "userId" extra, falling back to 1 when it is absent, and
     * sent both as custom_str1 in the payment URL and in the subscription request.
     */
    private var userId: Int = 1
    /**
     * Selects the sandbox or live base URL and the merchant values in initiatePayment, and is
     * passed to ApiService.create.
     */
    private var isSandbox = true // Toggle for live mode
    /**
     * Set right after the first success URL starts an update. Cleared when a new payment starts,
     * when the page reports cancel or failure, and after the last retry fails.
     */
    private var hasSubscriptionBeenUpdated = false // Prevent duplicate updates
    /**
     * Claimed with getAndSet on a tap and released when the page reports cancel or failure, or
     * when a backend response or failure arrives, so back navigation stays blocked while the
     * payment page is open.
     */
    private val isProcessingPayment = AtomicBoolean(false) // Prevent duplicate payment initiation
    /**
     * Guarded with compareAndSet in updateSubscription and released before each retry and after
     * the last failure. It is left set on success, because the activity then finishes.
     */
    private val isUpdatingSubscription = AtomicBoolean(false) // Prevent duplicate API calls

    companion object {
        private const val TAG = "SubscriptionActivity"
        private const val PREFS_NAME = "SubscriptionPrefs"
        private const val KEY_SUBSCRIPTION_ACTIVE = "subscription_active"
        private const val KEY_SUBSCRIPTION_EXPIRY = "subscription_expiry"
        private const val KEY_LAST_PAYMENT_TIMESTAMP = "last_payment_timestamp"
        // Compared against a Long difference in milliseconds. The cooldown starts when a tap
        // passes both checks, not when a payment completes.
        private const val PAYMENT_COOLDOWN_MS = 60000 // 1-minute cooldown
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // Initialize SharedPreferences and ApiService
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        userId = intent.getIntExtra("userId", 1)
        apiService = ApiService.create(this, isSandbox)

        // Initialize UI elements
        subscribeButton = findViewById(R.id.subscribe_button)
        subscriptionStatusText = findViewById(R.id.subscription_status_text)
        subscriptionCard = findViewById(R.id.subscription_card)
        progressBar = findViewById(R.id.progress_bar)
        webviewLoadingProgress = findViewById(R.id.webview_loading_progress)
        paymentWebView = findViewById(R.id.payment_webview)

        // Set initial UI state
        progressBar.visibility = View.GONE
        paymentWebView.visibility = View.GONE
        webviewLoadingProgress.visibility = View.GONE

        // Check subscription status on startup
        if (checkSubscriptionStatus()) {
            Log.d(TAG, "User already has active subscription, moving to LicenseActivity")
            startActivity(Intent(this, LicenseActivity::class.java))
            finish()
            return
        }

        // Setup WebView
        setupWebView()

        // Handle subscription button click
        subscribeButton.setOnClickListener {
            // A missing timestamp reads as 0, so the first tap sees a difference far above the
            // cooldown and passes.
            val lastPaymentTimestamp = prefs.getLong(KEY_LAST_PAYMENT_TIMESTAMP, 0)
            val currentTime = System.currentTimeMillis()
            val timeSinceLastPayment = currentTime - lastPaymentTimestamp

            // Check if within cooldown period
            if (timeSinceLastPayment < PAYMENT_COOLDOWN_MS) {
                // Integer division truncates the remaining time: a tap 15.5 s after the last one
                // leaves 44500 ms and shows 44 seconds.
                val remainingSeconds = (PAYMENT_COOLDOWN_MS - timeSinceLastPayment) / 1000
                Toast.makeText(
                    this,
                    "Please wait $remainingSeconds seconds before trying again",
                    Toast.LENGTH_SHORT
                ).show()
                Log.d(TAG, "Payment attempt blocked due to cooldown. Last payment: ${Date(lastPaymentTimestamp)}, Current: ${Date(currentTime)}")
                return@setOnClickListener
            }

            // Check if payment is already being processed
            if (isProcessingPayment.getAndSet(true)) {
                Toast.makeText(
                    this,
                    "Payment is already in progress",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Update last payment timestamp and initiate payment
            prefs.edit()
                .putLong(KEY_LAST_PAYMENT_TIMESTAMP, currentTime)
                .apply()
            initiatePayment()
        }
    }

    /**
     * Returns true only when the stored flag is set and the stored string parses to a time after
     * now. An expired or unparsable expiry clears both keys. If the flag is set but no expiry is
     * stored, it returns false without clearing anything.
     */
    private fun checkSubscriptionStatus(): Boolean {
        val isActive = prefs.getBoolean(KEY_SUBSCRIPTION_ACTIVE, false)
        val expiryDate = prefs.getString(KEY_SUBSCRIPTION_EXPIRY, null)

        if (isActive && expiryDate != null) {
            try {
                // Uses the same pattern and default locale as the string written in
                // updateSubscription, so a value stored by this activity parses back. A string in
                // any other form lands in the catch and resets the state.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val expiry = dateFormat.parse(expiryDate)
                val now = Calendar.getInstance().time
                if (expiry != null && expiry.after(now)) {
                    subscriptionStatusText.text = "Subscription Active (until $expiryDate)"
                    subscriptionCard.visibility = View.GONE
                    Log.d(TAG, "Active subscription found, expiry: $expiryDate")
                    return true
                } else {
                    // Subscription expired; reset state
                    prefs.edit()
                        .putBoolean(KEY_SUBSCRIPTION_ACTIVE, false)
                        .remove(KEY_SUBSCRIPTION_EXPIRY)
                        .apply()
                    subscriptionStatusText.text = "Subscription expired"
                    Log.d(TAG, "Subscription expired: $expiryDate")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing expiry date: $expiryDate", e)
                subscriptionStatusText.text = "Subscription status unknown"
                // Reset state on parsing error
                prefs.edit()
                    .putBoolean(KEY_SUBSCRIPTION_ACTIVE, false)
                    .remove(KEY_SUBSCRIPTION_EXPIRY)
                    .apply()
            }
        }
        return false
    }

    private fun setupWebView() {
        paymentWebView.settings.javaScriptEnabled = true
        paymentWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                webviewLoadingProgress.visibility = View.VISIBLE
                Log.d(TAG, "WebView started loading: $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                webviewLoadingProgress.visibility = View.GONE
                Log.d(TAG, "WebView finished loading: $url")
            }

            // WebView calls this for navigations the page makes, not for the loadUrl call in
            // initiatePayment. Matching is a substring test anywhere in the URL, and the success
            // test comes first, so a URL containing both "success" and "cancel" counts as success.
            // Returning true keeps the WebView from loading the matched URL, while any other URL
            // returns false and loads normally.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.d(TAG, "WebView URL: $url")
                when {
                    url?.contains("success") == true -> {
                        Log.d(TAG, "Detected success URL")
                        // Only call updateSubscription if it hasn't been updated yet
                        if (!hasSubscriptionBeenUpdated) {
                            Log.d(TAG, "Updating subscription after success URL")
                            updateSubscription()
                            // Set as soon as the call returns, while the network request is still
                            // pending. Repeated success redirects in the meantime are ignored here
                            // as well as by the atomic guard in updateSubscription.
                            hasSubscriptionBeenUpdated = true
                        } else {
                            Log.d(TAG, "Subscription already updated, ignoring duplicate success URL")
                        }
                        return true
                    }
                    url?.contains("cancel") == true || url?.contains("failure") == true -> {
                        Log.d(TAG, "Detected cancel/failure URL")
                        // Restoring the card and releasing isProcessingPayment let the user tap
                        // subscribe again, subject to the cooldown started by the last tap.
                        runOnUiThread {
                            subscriptionStatusText.text = "Payment failed or canceled"
                            Toast.makeText(this@SubscriptionActivity, "Payment failed or canceled", Toast.LENGTH_LONG).show()
                            paymentWebView.visibility = View.GONE
                            webviewLoadingProgress.visibility = View.GONE
                            subscriptionCard.visibility = View.VISIBLE
                            subscribeButton.isEnabled = true
                            isProcessingPayment.set(false) // Reset payment flag
                            hasSubscriptionBeenUpdated = false // Reset for potential retry
                        }
                        return true
                    }
                }
                return false
            }
        }
    }

    /**
     * Switches the screen from the card to the WebView and loads the payment page, built from a
     * fixed amount, item name and return, cancel and notify URLs.
     */
    private fun initiatePayment() {
        progressBar.visibility = View.VISIBLE
        subscribeButton.isEnabled = false
        subscriptionCard.visibility = View.GONE
        paymentWebView.visibility = View.VISIBLE
        hasSubscriptionBeenUpdated = false // Reset for new payment attempt

        // The same isSandbox flag picks these credentials here and the base host inside
        // buildPayFastUrl, so both always come from the same mode.
        val merchantId = if (isSandbox) 0 else yourProductionMerchantId()
        val merchantKey = if (isSandbox) "YOUR_SANDBOX_MERCHANT_KEY" else yourProductionMerchantKey()
        val amount = "450.00"
        val itemName = "App Subscription"
        val returnUrl = "https://payments.example/api/success.php"
        val cancelUrl = "https://payments.example/api/cancel.php"
        val notifyUrl = "https://payments.example/api/payfast_notify.php"

        val paymentUrl = buildPayFastUrl(
            merchantId = merchantId,
            merchantKey = merchantKey,
            amount = amount,
            itemName = itemName,
            returnUrl = returnUrl,
            cancelUrl = cancelUrl,
            notifyUrl = notifyUrl,
            userId = userId.toString()
        )
        // The URL carries the merchant key, so it is not logged
        Log.d(TAG, "Loading PayFast payment page")
        paymentWebView.loadUrl(paymentUrl)
        // loadUrl returns before the page loads, so this bar is hidden at once. Page loading
        // progress is shown instead by webviewLoadingProgress from onPageStarted and
        // onPageFinished.
        progressBar.visibility = View.GONE
    }

    private fun yourProductionMerchantId(): Int = 0

    private fun yourProductionMerchantKey(): String = "YOUR_MERCHANT_KEY"

    /**
     * Appends eight key=value pairs, joined with "&", to the sandbox or live process URL. For
     * example, in sandbox with userId 7 the query starts "merchant_id=0&merchant_key=" and carries
     * "custom_str1=7".
     */
    private fun buildPayFastUrl(
        merchantId: Int,
        merchantKey: String,
        amount: String,
        itemName: String,
        returnUrl: String,
        cancelUrl: String,
        notifyUrl: String,
        userId: String
    ): String {
        val baseUrl = if (isSandbox) "https://sandbox.payfast.co.za/eng/process?" else "https://www.payfast.co.za/eng/process?"
        val params = listOf(
            "merchant_id=$merchantId",
            "merchant_key=$merchantKey",
            "amount=$amount",
            "item_name=$itemName",
            "custom_str1=$userId",
            "return_url=$returnUrl",
            "cancel_url=$cancelUrl",
            "notify_url=$notifyUrl"
        )
        return baseUrl + params.joinToString("&")
    }

    /**
     * Sends the new expiry to the backend and, on success, stores it and opens LicenseActivity
     * after one second. retries counts extra attempts, so the default of 1 allows at most two
     * calls. After an unsuccessful response the retry waits delayMs and passes the same delay on;
     * after a network failure it waits delayMs and passes delayMs * 2.
     */
    private fun updateSubscription(retries: Int = 1, delayMs: Long = 1000) {
        // Prevent duplicate API calls
        if (!isUpdatingSubscription.compareAndSet(false, true)) {
            Log.d(TAG, "Subscription update already in progress, ignoring duplicate request")
            return
        }

        progressBar.visibility = View.VISIBLE
        // Now plus 30 days, as epoch milliseconds, for the request. The string below comes from a
        // second Calendar read and uses the storage format that checkSubscriptionStatus parses.
        val expiryDate = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 30)
        }.time.time
        val expiryDateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 30) }.time
        )

        val request = SubscriptionRequest(
            userId,
            expiryDate,
            "new_api_key_12345"
        )
        Log.d(TAG, "Sending update subscription request: $request")

        apiService.updateSubscription(request).enqueue(object : Callback<SubscriptionResponse> {
            override fun onResponse(call: Call<SubscriptionResponse>, response: Response<SubscriptionResponse>) {
                Log.d(TAG, "Raw response: ${response.raw()}")
                Log.d(TAG, "Response body: ${response.body()}")
                if (!response.isSuccessful) {
                    Log.e(TAG, "HTTP error: ${response.code()}, ${response.errorBody()?.string()}")
                }
                // Runs for every response before the outcome is checked. The screen returns to the
                // card and isProcessingPayment is released whether the update succeeded or not.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    paymentWebView.visibility = View.GONE
                    webviewLoadingProgress.visibility = View.GONE
                    subscriptionCard.visibility = View.VISIBLE
                    subscribeButton.isEnabled = true
                    isProcessingPayment.set(false) // Reset payment flag
                }
                // Success needs both an HTTP 2xx status and success == true in the body. A 2xx
                // response whose flag is false or missing takes the retry or failure path.
                if (response.isSuccessful && response.body()?.success == true) {
                    prefs.edit()
                        .putBoolean(KEY_SUBSCRIPTION_ACTIVE, true)
                        .putString(KEY_SUBSCRIPTION_EXPIRY, expiryDateStr)
                        .apply()
                    runOnUiThread {
                        subscriptionStatusText.text = "Subscription Active (30 days)"
                        Toast.makeText(this@SubscriptionActivity, "Payment successful", Toast.LENGTH_SHORT).show()
                        // Delays the move by 1000 ms. The isFinishing/isDestroyed check skips it
                        // if the activity is already closing by then.
                        subscriptionCard.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                startActivity(Intent(this@SubscriptionActivity, LicenseActivity::class.java))
                                finish()
                            }
                        }, 1000)
                    }
                } else {
                    if (retries > 0) {
                        val errorMsg = response.body()?.error ?: "Unknown error"
                        Log.w(TAG, "Retry $retries: $errorMsg")
                        // The guard must be released here, or the delayed call would fail
                        // compareAndSet and be dropped as a duplicate.
                        isUpdatingSubscription.set(false) // Reset flag before retry
                        // Posting to a Handler on mainLooper runs the retry on the main thread,
                        // where updateSubscription touches progressBar.
                        Handler(mainLooper).postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                updateSubscription(retries - 1, delayMs)
                            }
                        }, delayMs.toLong())
                    } else {
                        val errorMsg = response.body()?.error ?: "Payment validation failed"
                        runOnUiThread {
                            subscriptionStatusText.text = "Payment failed"
                            Toast.makeText(this@SubscriptionActivity, errorMsg, Toast.LENGTH_LONG).show()
                        }
                        Log.e(TAG, "Update failed: $errorMsg, Code: ${response.code()}")
                        isUpdatingSubscription.set(false) // Reset flag on failure
                        // Clearing this lets a later success URL from the same page start a fresh
                        // update.
                        hasSubscriptionBeenUpdated = false // Allow retry
                    }
                }
            }

            override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                Log.e(TAG, "API call failed: ${t.message}", t)
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    paymentWebView.visibility = View.GONE
                    webviewLoadingProgress.visibility = View.GONE
                    subscriptionCard.visibility = View.VISIBLE
                    subscribeButton.isEnabled = true
                    isProcessingPayment.set(false) // Reset payment flag
                }
                // Follows the same retry rules as an unsuccessful response, except that the next
                // call gets twice the delay.
                if (retries > 0) {
                    Log.w(TAG, "Retry $retries: ${t.message}")
                    isUpdatingSubscription.set(false) // Reset flag before retry
                    Handler(mainLooper).postDelayed({
                        if (!isFinishing && !isDestroyed) {
                            updateSubscription(retries - 1, delayMs * 2)
                        }
                    }, delayMs)
                } else {
                    runOnUiThread {
                        subscriptionStatusText.text = "Connection error"
                        Toast.makeText(this@SubscriptionActivity, "Error: ${t.message}", Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "API failure: ${t.message}", t)
                    isUpdatingSubscription.set(false) // Reset flag on failure
                    hasSubscriptionBeenUpdated = false // Allow retry
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the single-thread executor so its worker thread does not outlive the activity.
        executor.shutdown()
    }

    /**
     * Back is refused with a toast while either flag is set. Otherwise it steps back in the
     * WebView history when the page is shown, and only then falls back to the default behaviour,
     * which finishes the activity.
     */
    override fun onBackPressed() {
        if (isProcessingPayment.get() || isUpdatingSubscription.get()) {
            Toast.makeText(this, "Please wait while processing payment", Toast.LENGTH_SHORT).show()
        } else if (paymentWebView.visibility == View.VISIBLE && paymentWebView.canGoBack()) {
            paymentWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
