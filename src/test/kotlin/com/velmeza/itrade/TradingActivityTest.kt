package com.velmeza.itrade

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmeza.itrade.api.models.Signal
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.CredentialsManager
import com.velmeza.itrade.utils.OverlayTrader
import com.velmeza.itrade.utils.SymbolsManager
import com.velmeza.itrade.utils.TradingCredentials
import com.velmeza.itrade.utils.WebViewTrader
import com.velmeza.itrade.utils.WebViewTraderCallback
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/** Keeps every script the page is asked to run; ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        var debugging: Boolean? = null

        @JvmStatic @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordDebugging(enabled: Boolean) { debugging = enabled }
    }
}

// WebViewTrader waits for the page to be stable by System.currentTimeMillis; instrumenting it puts that on Robolectric's clock.
@Config(instrumentedPackages = ["com.velmeza.itrade.utils.WebViewTrader"], shadows = [RecordingWebView::class])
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

    /** The trade script reports through the AndroidTrader interface. */
    private fun WebView.tradeReports(outcome: String, message: String) {
        val trader = shadowOf(this).getJavascriptInterface("AndroidTrader")
        trader.javaClass.getMethod(outcome, String::class.java).apply { isAccessible = true }.invoke(trader, message)
        settle()
    }

    private val loggedIn = "{\"isLoggedIn\":true,\"confidence\":60}"
    private val signal = Signal(103, 103, "XAUUSD", "BUY", 2320.0, 2330.0, 2310.0, 0.05, "Gold Scalper", "", "")

    @Test
    fun logsInRunsTheTradeScriptAndFinishes() {
        CredentialsManager(app).saveCredentials("MT5", terminal, "5012345", "s3cret!", serverName = "Broker-Demo")
        val activity = Robolectric.buildActivity(TradingActivity::class.java, signalIntent()).setup().get()
        val webView = activity.findViewById<WebView>(R.id.trading_webview)
        val page = shadowOf(webView)
        assertEquals(terminal, page.lastLoadedUrl)
        assertEquals(false, RecordingWebView.debugging) // a release build's pages can't be inspected

        // The terminal page loads; once it has been stable for 10 s the login check runs.
        page.webViewClient.onPageFinished(webView, terminal)
        idleFor(10)
        assertTrue(page.lastEvaluatedJavascript.contains("loginFormAbsent"))
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"isLoggedIn\\\":true,\\\"confidence\\\":60}\"")

        // Logged in: the trade script for the signal runs; it answers through the AndroidTrader interface.
        assertTrue(page.lastEvaluatedJavascript.contains("Buy by Market"))
        assertTrue(page.lastEvaluatedJavascript.contains("xauusd"))
        page.lastEvaluatedJavascriptCallback.onReceiveValue("{}") // the script's promise
        webView.tradeReports("onTradeSuccess", "Trade executed successfully for xauusd BUY")
        assertEquals("Trade 1/1 executed on MT5: Trade executed successfully for xauusd BUY", ShadowToast.getTextOfLatestToast())
        assertEquals("All 1 trade(s) executed on MT5", activity.findViewById<TextView>(R.id.status_text).text.toString())
        assertFalse(activity.isFinishing)
        idleFor(2)
        assertTrue(activity.isFinishing)

        // Not yet logged in, 2 trades configured: the login form is sent, the re-check confirms it, each trade runs once.
        SymbolsManager(app).saveUseAllSymbols(false)
        val fresh = Robolectric.buildActivity(TradingActivity::class.java, signalIntent().putExtra("TRADES", 2)).setup().get()
        val view = fresh.findViewById<WebView>(R.id.trading_webview)
        val recorded = Shadow.extract<RecordingWebView>(view)
        recorded.webViewClient.onPageFinished(view, terminal)
        idleFor(10)
        repeat(6) { // the first check and its 5 re-checks, 5 s apart
            recorded.lastEvaluatedJavascriptCallback.onReceiveValue("{\"isLoggedIn\":false,\"confidence\":0}")
            idleFor(5)
        }
        recorded.lastEvaluatedJavascriptCallback.onReceiveValue("{\"success\":true}") // the login form was sent
        idleFor(5)
        val beforeConfirmed = recorded.scripts.size
        recorded.lastEvaluatedJavascriptCallback.onReceiveValue(loggedIn)
        assertTrue(recorded.scripts.drop(beforeConfirmed).single().contains("Buy by Market"))
        repeat(2) { // each trade script answers with its promise and reports its fill later
            recorded.lastEvaluatedJavascriptCallback.onReceiveValue("{}")
            idleFor(6)
            view.tradeReports("onTradeSuccess", "done")
        }
        assertEquals("Trade 2/2 executed on MT5: done", ShadowToast.getTextOfLatestToast())
        assertEquals(2, recorded.scripts.count { it.contains("Buy by Market") })
    }

    @Test
    fun withoutASignalTheTerminalStaysOpenLoggedIn() {
        // The dashboard popup's View opens the terminal with no signal.
        CredentialsManager(app).saveCredentials("MT5", terminal, "5012345", "s3cret!")
        val activity = Robolectric.buildActivity(TradingActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.trading_webview)
        val page = shadowOf(webView)
        page.webViewClient.onPageFinished(webView, terminal)
        // An image of the page fails to load: the page itself is there, the login goes on.
        page.webViewClient.onReceivedError(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$terminal/logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        idleFor(10)
        page.lastEvaluatedJavascriptCallback.onReceiveValue(loggedIn)
        idleFor(5)
        assertEquals("Logged in to MT5 platform", activity.findViewById<TextView>(R.id.status_text).text.toString())
        assertFalse(activity.isFinishing)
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
        val controller = Robolectric.buildActivity(TradingActivity::class.java, signalIntent()).setup()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.close_button).performClick()
        assertEquals("Trade was cancelled", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // Closed, the screen's colour animation ends with it.
        controller.destroy()
        val colour = activity.trademarkText.currentTextColor
        repeat(10) { settle() }
        assertEquals(colour, activity.trademarkText.currentTextColor)
    }

    @Test
    fun traderLogsInForEachTradeAndRetriesAFailingOneTenTimes() {
        val webView = WebView(app)
        val page = Shadow.extract<RecordingWebView>(webView)
        val trader = WebViewTrader(webView, TradingCredentials("c1", "MT5", terminal, "5012345", "s3cret!"))
        page.webViewClient.onPageFinished(webView, terminal)
        idleFor(10)
        page.lastEvaluatedJavascriptCallback.onReceiveValue(loggedIn)
        // Each trade on the logged-in page checks the login once more and runs.
        repeat(3) {
            trader.executeTrade(signal, 1)
            page.lastEvaluatedJavascriptCallback.onReceiveValue(loggedIn)
            page.lastEvaluatedJavascriptCallback.onReceiveValue("{}")
            webView.tradeReports("onTradeSuccess", "done")
        }
        assertEquals(3, page.scripts.count { it.contains("Buy by Market") })
        // A trade whose script keeps failing runs 10 times in all.
        trader.executeTrade(signal, 1)
        page.lastEvaluatedJavascriptCallback.onReceiveValue(loggedIn)
        repeat(11) {
            page.lastEvaluatedJavascriptCallback.onReceiveValue("{}")
            webView.tradeReports("onTradeFailure", "no quote")
        }
        assertEquals(13, page.scripts.count { it.contains("Buy by Market") })
    }

    @Test
    fun overlayTraderReportsATradeOnceAndStopsWhenCancelled() {
        ShadowSettings.setCanDrawOverlays(true)
        val webView = WebView(app)
        val page = shadowOf(webView)
        val successes = mutableListOf<String>()
        val trader = OverlayTrader(app, webView, TradingCredentials("c1", "MT5", terminal, "5012345", "s3cret!"), object : WebViewTraderCallback {
            override fun onLoginSuccess() {}
            override fun onLoginFailure(errorMessage: String) {}
            override fun onTradeSuccess(message: String) { successes += message }
            override fun onTradeFailure(errorMessage: String) {}
        })
        trader.executeTrade(signal)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true") // logged in
        repeat(100) { settle() } // steps post their next one as they run: 10 s in short steps
        assertEquals(listOf("Successfully executed BUY order for XAUUSD"), successes)
        // Cancelled while its steps are queued, the sequence runs no further.
        trader.executeTrade(signal)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        repeat(20) { settle() }
        trader.stopOverlay("Cancelled by user")
        repeat(100) { settle() }
        assertEquals(1, successes.size)
    }
}
