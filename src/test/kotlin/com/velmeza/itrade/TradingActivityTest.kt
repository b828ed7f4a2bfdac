package com.velmeza.itrade

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.CredentialsManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// WebViewTrader waits for the page to be stable by System.currentTimeMillis; instrumenting it puts that on Robolectric's clock.
@Config(instrumentedPackages = ["com.velmeza.itrade.utils.WebViewTrader"])
@RunWith(RobolectricTestRunner::class)
class TradingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val terminal = "https://mt5.broker.test/terminal"

    @Before
    fun setUp() {
        StubHost.install()
        // The trademark colour animation restarts itself for ever: frames (and the messages a pending layout
        // holds back) run only as the clock is advanced, so this test idles with idleFor.
        ShadowChoreographer.setPaused(true)
    }

    /** The intent SignalListenerService sends for a new signal. */
    private fun signalIntent() = Intent(app, TradingActivity::class.java)
        .putExtra("SIGNAL_ID", 103L).putExtra("SYMBOL", "XAUUSD").putExtra("TRADE_TYPE", "BUY")
        .putExtra("ENTRY_PRICE", 2320.0).putExtra("TAKE_PROFIT", 2330.0).putExtra("STOP_LOSS", 2310.0)
        .putExtra("LOT_SIZE", 0.05).putExtra("COMMENT", "Gold Scalper")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun logsInRunsTheTradeScriptAndFinishes() {
        CredentialsManager(app).saveCredentials("MT5", terminal, "5012345", "s3cret!", serverName = "Broker-Demo")
        val activity = Robolectric.buildActivity(TradingActivity::class.java, signalIntent()).setup().get()
        val webView = activity.findViewById<WebView>(R.id.trading_webview)
        val page = shadowOf(webView)
        assertEquals(terminal, page.lastLoadedUrl)

        // The terminal page loads; once it has been stable for 10 s the login check runs.
        page.webViewClient.onPageFinished(webView, terminal)
        idleFor(10)
        assertTrue(page.lastEvaluatedJavascript.contains("loginFormAbsent"))
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"isLoggedIn\\\":true,\\\"confidence\\\":60}\"")

        // Logged in: the trade script for the signal runs; it answers through the AndroidTrader interface.
        assertTrue(page.lastEvaluatedJavascript.contains("Buy by Market"))
        assertTrue(page.lastEvaluatedJavascript.contains("xauusd"))
        page.lastEvaluatedJavascriptCallback.onReceiveValue("{}") // the script's promise
        val trader = page.getJavascriptInterface("AndroidTrader")
        trader.javaClass.getMethod("onTradeSuccess", String::class.java).apply { isAccessible = true }
            .invoke(trader, "Trade executed successfully for xauusd BUY")
        settle()
        assertEquals("Trade 1/1 executed on MT5: Trade executed successfully for xauusd BUY", ShadowToast.getTextOfLatestToast())
        assertEquals("All 1 trade(s) executed on MT5", activity.findViewById<TextView>(R.id.status_text).text.toString())
        assertFalse(activity.isFinishing)
        idleFor(2)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutCredentialsAsksToAddThem() {
        val activity = Robolectric.buildActivity(TradingActivity::class.java, signalIntent()).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("No trading credentials found"))
        assertEquals(null, shadowOf(activity.findViewById<WebView>(R.id.trading_webview)).lastLoadedUrl)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CredentialsActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("FORCE_UPDATE", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeCancelsTheTrade() {
        CredentialsManager(app).saveCredentials("MT5", terminal, "5012345", "s3cret!")
        val activity = Robolectric.buildActivity(TradingActivity::class.java, signalIntent()).setup().get()
        activity.findViewById<Button>(R.id.close_button).performClick()
        assertEquals("Trade was cancelled", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
