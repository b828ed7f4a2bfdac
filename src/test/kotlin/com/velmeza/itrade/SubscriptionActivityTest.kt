/*
 * Tests SubscriptionActivity's payment flow against the backend stub. Clicking Subscribe shows a
 * payment WebView. The tests then play the payment host by asking the WebView's client to handle a
 * success or cancel URL, and read the status text, toasts and the next started activity. Whether a
 * success URL leads on depends on the server: the stub's markPaid decides whether
 * update_subscription accepts the user. The local await advances the clock in 50 ms steps, because
 * the activity schedules delayed retries that a plain idle would not run.
 */
package com.velmeza.itrade

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.gson.JsonParser
import com.velmeza.itrade.stubs.StubHost
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StubHost.install()

    private fun open(userId: Int): SubscriptionActivity = Robolectric.buildActivity(
        SubscriptionActivity::class.java, Intent(app, SubscriptionActivity::class.java).putExtra("userId", userId)
    ).setup().get()

    /** Runs the main looper (and its delayed retries) until the stub's reply has been handled. */
    private fun <T> await(what: () -> T?): T {
        // 100 rounds of 50 ms on the looper clock plus 20 ms of real sleep come to about 5 s
        // simulated and 2 s real before failing.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no reply from the stub")
    }

    /** Clicks Subscribe and plays the payment host: it sends the WebView to [url]. */
    private fun SubscriptionActivity.payAndReturnTo(url: String): WebView {
        findViewById<View>(R.id.subscribe_button).performClick()
        val web = findViewById<WebView>(R.id.payment_webview)
        assertEquals(View.VISIBLE, web.visibility)
        // The payment page URL carries the intent's userId as custom_str1; this is how the payment
        // is tied to the user.
        assertTrue(shadowOf(web).lastLoadedUrl.contains("custom_str1=" + intent.getIntExtra("userId", -1)))
        // A true answer means the activity handles the return URL itself instead of loading it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url))
        return web
    }

    private fun SubscriptionActivity.status() = findViewById<TextView>(R.id.subscription_status_text).text.toString()

    @Test
    fun activeInItsPrefsGoesOnToLicense() {
        // Formatted with the same date pattern and one day ahead, so the stored expiry is still in
        // the future.
        val expiry = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + 86_400_000L))
        app.getSharedPreferences("SubscriptionPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("subscription_active", true).putString("subscription_expiry", expiry).commit()
        val activity = open(5)
        // No click is needed: an active subscription in the prefs routes onward during setup.
        assertEquals(LicenseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun paidPaymentUpdatesThisUsersSubscriptionThenGoesToLicense() {
        StubHost.backend.markPaid(7)
        val activity = open(7)
        activity.payAndReturnTo("https://payments.example/api/success.php")
        val next = await { shadowOf(activity).nextStartedActivity }
        assertEquals(LicenseActivity::class.java.name, next.component!!.className)
        val update = StubHost.backend.requests.single { it.path == "/update_subscription.php" }
        // The update request names user 7, taken from the intent.
        assertEquals(7, JsonParser.parseString(update.body).asJsonObject["userId"].asInt)
    }

    @Test
    fun unpaidPaymentIsRefusedByTheServer() {
        // User 8 was never marked paid, so the server refuses the update.
        val activity = open(8)
        activity.payAndReturnTo("https://payments.example/api/success.php")
        await { activity.status().takeIf { it == "Payment failed" } }
        assertEquals("No payment received for this user", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun canceledPaymentShowsTheFailureAndTheCooldownHoldsARetry() {
        val activity = open(5)
        val web = activity.payAndReturnTo("https://payments.example/api/cancel.php")
        // The cancel URL is handled without a server call, so a single idle is enough.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Payment failed or canceled", activity.status())
        assertEquals(View.GONE, web.visibility)
        activity.findViewById<View>(R.id.subscribe_button).performClick()
        // A second click within the cooldown only shows a toast and leaves the WebView hidden.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please wait"))
        assertEquals(View.GONE, web.visibility)
        assertTrue(StubHost.backend.requests.none { it.path == "/update_subscription.php" })
    }
}
