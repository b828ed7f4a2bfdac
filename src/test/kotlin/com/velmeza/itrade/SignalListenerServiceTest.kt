/*
 * Runs SignalListenerService in Robolectric with the stub host and a SignalFeed. It checks that a
 * signal arriving after the first poll opens TradingActivity, updates the foreground notification
 * and broadcasts the news. It also checks that images loaded after the service is destroyed post
 * no notification. Each test destroys the service it built, and the feed is stopped after every
 * test so its state does not carry into the next one.
 */
package com.velmeza.itrade

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.velmeza.itrade.services.SignalListenerService
import com.velmeza.itrade.stubs.StubHost
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class SignalListenerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var feed: SignalFeed

    @Before
    fun setUp() {
        StubHost.install()
        feed = SignalFeed()
    }

    @After
    fun tearDown() = feed.stop()

    @Test
    fun aSignalAddedAfterTheBaselineOpensTheTradeScreen() {
        // The extras MainActivity.startSignalService sends for product 1.
        val intent = Intent(app, SignalListenerService::class.java)
            .putExtra("API_CODE", "GS-API-7F3K2")
            .putExtra("PRODUCT_ID", 1)
            .putExtra("PRODUCT_NAME", "Gold Scalper")
            .putExtra("PRODUCT_DESCRIPTION", "Short-term gold trades on the M5 chart")
            .putExtra("PRODUCT_IMAGE", "${StubHost.backend.url}images/gold_robot.png")
            .putExtra("PRODUCT_LOGO", "${StubHost.backend.url}images/gold_logo.png")
        val controller = Robolectric.buildService(SignalListenerService::class.java, intent).create().startCommand(0, 1)
        try {
            val service = controller.get()
            // The service enters the foreground under id 1001 with the product name as the title.
            assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
            assertEquals("Gold Scalper", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

            // Signal 103 is added only after the baseline request, so the service treats it as
            // new.
            feed.awaitBaseline()
            feed.add(signalJson(103))
            // Eight seconds covers one 5-second poll interval plus some slack.
            waitUntil(8_000) { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(2, feed.signalRequests) // baseline, then the 5-second poll

            val trade = shadowOf(app).nextStartedActivity
            assertEquals(TradingActivity::class.java.name, trade.component!!.className)
            assertEquals(103L, trade.getLongExtra("SIGNAL_ID", 0))
            assertEquals("XAUUSD", trade.getStringExtra("SYMBOL"))
            assertEquals("BUY", trade.getStringExtra("TRADE_TYPE"))
            assertEquals(2320.0, trade.getDoubleExtra("ENTRY_PRICE", 0.0), 0.0)
            assertEquals(0.05, trade.getDoubleExtra("LOT_SIZE", 0.0), 0.0)
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
            assertTrue(trade.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

            val news = "New signal: XAUUSD BUY at 2320.0"
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            assertTrue(shadowOf(nm).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(news))
            assertTrue(shadowOf(app).broadcastIntents.any {
                it.action == SignalListenerService.ACTION_SIGNAL_UPDATE &&
                    it.getStringExtra(SignalListenerService.EXTRA_SIGNAL_INFO)!!.startsWith(news)
            })
            // Where Android blocks the start from the background (no overlay permission), tapping the notification opens the trade.
            assertEquals(103L, shadowOf(shadowOf(nm).getNotification(1001).contentIntent).savedIntent.getLongExtra("SIGNAL_ID", 0))
        } finally {
            // Destroying in finally stops the service even when an assertion fails.
            controller.destroy()
        }
    }

    @Test
    fun imagesLoadedAfterTheServiceStoppedPostNoNotification() {
        val intent = Intent(app, SignalListenerService::class.java)
            .putExtra("PRODUCT_NAME", "Gold Scalper")
            .putExtra("PRODUCT_IMAGE", "${StubHost.backend.url}images/gold_robot.png")
            .putExtra("PRODUCT_LOGO", "${StubHost.backend.url}images/gold_logo.png")
        val controller = Robolectric.buildService(SignalListenerService::class.java, intent).create().startCommand(0, 1)
        // Both images arrive; their notification update waits on the paused main looper.
        repeat(100) { if (StubHost.backend.requests.count { it.path.startsWith("/images/") } < 2) Thread.sleep(50) }
        Thread.sleep(200)
        // The service is destroyed before the queued update runs, and that update must then post
        // no notification under 1001.
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001))
    }
}
