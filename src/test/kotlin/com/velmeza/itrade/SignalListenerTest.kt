/*
 * Tests SignalListener, which polls the signals endpoint, against a BackendStub that serves a
 * temporary copy of a JSON data file. SignalFeed owns that copy and the stub, points the
 * itrade.base_url property at the stub, and lets a test append signals between polls; setUp builds
 * a fresh feed and tearDown stops it. Each test starts a listener, waits on the stub's request
 * log, and then idles the main looper so that answers posted back to it reach the callback. The
 * callback records signals and error messages in two lists, which the tests check at the end. The
 * baseline poll has to be answered before any signal is added, so only signals added after it
 * count as new.
 */
package com.velmeza.itrade

import android.os.Looper
import com.google.gson.JsonParser
import com.velmeza.itrade.api.SignalCallback
import com.velmeza.itrade.api.SignalListener
import com.velmeza.itrade.api.models.Signal
import com.velmeza.itrade.stubs.BackendStub
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.SymbolsManager
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A copy of stubs/backend.json that a test adds signals to, served by its own backend stand-in (ApiService points at it). */
internal class SignalFeed {
    /**
     * The copy is read from stubs/backend.json relative to the working directory, so each feed
     * starts from the same data and edits never touch the shared file.
     */
    private val file: File = Files.createTempFile("backend", ".json").toFile().apply { writeText(File("stubs/backend.json").readText()) }
    /**
     * The property is set as a side effect of building the feed, so any listener created after
     * setUp talks to this stub unless a test overrides it.
     */
    val backend = BackendStub(file).also { System.setProperty("itrade.base_url", it.url) }
    /**
     * Recounted on each read by scanning the stub's request log, so waiting loops see new polls;
     * requests to other paths are not counted.
     */
    val signalRequests get() = backend.requests.count { it.path == "/signals.php" }

    /** Adds signals of product 1 ("Gold Scalper"); the file is replaced in one move so the stand-in never reads half of it. */
    fun add(vararg signals: String) {
        // The file is reread on each call, so successive add calls accumulate instead of replacing
        // earlier additions.
        val data = JsonParser.parseString(file.readText()).asJsonObject
        signals.forEach { data.getAsJsonArray("signals").add(JsonParser.parseString(it)) }
        // The temporary file is placed beside the target because an atomic move needs both in the
        // same directory.
        val next = File(file.path + ".new").apply { writeText(data.toString()) }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Waits until the first request (the baseline) was answered and its answer handled on the main looper. */
    fun awaitBaseline() {
        waitUntil(10_000) { signalRequests == 1 }
        Thread.sleep(200) // the answer is on its way back
        // Runs the tasks that the answer posted to the main looper, which is where the callback
        // fires.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The stub is stopped before its file is deleted, so no request is served from a missing file.
     */
    fun stop() {
        backend.stop()
        file.delete()
    }
}

/**
 * Returns one product-1 signal as JSON text, with the id reused as the ticket; symbol and comment
 * are inserted as they are, so they must not contain quotes.
 */
internal fun signalJson(id: Int, symbol: String = "XAUUSD", comment: String = "Gold Scalper", price: Double = 2320.0, lots: Double = 0.05) =
    """{"product_id":1,"id":$id,"ticket":$id,"symbol":"$symbol","type":"BUY","price":$price,"tp":2330.0,"sl":2310.0,"lots":$lots,""" +
        """"comment":"$comment","created_at":"2025-01-10 12:00:00","updated_at":"2025-01-10 12:00:00"}"""

@RunWith(RobolectricTestRunner::class)
class SignalListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var feed: SignalFeed
    /**
     * Filled only through the callback below; the tests read it after idling the main looper.
     */
    private val delivered = mutableListOf<Signal>()
    private val errors = mutableListOf<String>()
    private val callback = object : SignalCallback {
        override fun onNewSignal(signal: Signal) { delivered += signal }
        override fun onError(message: String) { errors += message }
    }

    @Before
    fun setUp() {
        StubHost.install()
        feed = SignalFeed()
    }

    @After
    fun tearDown() = feed.stop()

    @Test
    fun deliversOnlyNewSignalsOfTheProductAndSelectedSymbolsWithTheStoredLotSize() {
        // Only XAUUSD is selected, with a stored lot size of 0.5; a delivered signal must carry
        // this value, not the 0.05 from its JSON.
        SymbolsManager(app).apply {
            saveUseAllSymbols(false)
            saveSelectedSymbols(setOf("XAUUSD"))
            saveSymbolLotSizes(mapOf("XAUUSD" to 0.5))
        }
        val listener = SignalListener(app, callback, "Gold Scalper").apply { setApiKey("GS-API-7F3K2") }
        try {
            listener.startListening(1)
            feed.awaitBaseline()
            // Of these four, only 106 is expected through, so the product-name match has to
            // tolerate case and extra spaces.
            feed.add(
                signalJson(103, symbol = "XAGUSD"), // symbol not selected
                signalJson(104, comment = "Forex Trend"), // another product
                signalJson(105, price = 0.0), // invalid
                signalJson(106, comment = " gold  scalper "), // this product, written differently
            )
            waitUntil(10_000) { delivered.isNotEmpty() }
            val polls = feed.signalRequests // one more poll: a delivered signal is not delivered again
            waitUntil(10_000) { feed.signalRequests >= polls + 1 }
            // Gives the extra poll's answer time to arrive and then handles it, so a repeated 106
            // would appear as a second entry.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Stopping in finally ends polling even when a wait times out, before tearDown stops
            // the stub.
            listener.stopListening()
        }
        assertEquals(listOf(106L), delivered.map { it.id })
        // 0.5 comes from SymbolsManager; the JSON sent 0.05.
        assertEquals(0.5, delivered[0].lots, 0.0)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun fiveFailuresInARowStopTheListener() {
        // The stub rejects this key, so every poll fails with a 401.
        val listener = SignalListener(app, callback, "Gold Scalper").apply { setApiKey("NO-SUCH-KEY") }
        try {
            listener.startListening(1)
            waitUntil(10_000) { errors.size == 5 }
            val requests = feed.signalRequests
            // After the fifth error, 1.5 s with no new request shows that the listener stopped
            // itself rather than just slowing down.
            Thread.sleep(1500)
            shadowOf(Looper.getMainLooper()).idle()
            // Exactly five requests means one request per failure and no retry after the last one.
            assertEquals(5, requests)
            assertEquals(requests, feed.signalRequests)
        } finally {
            listener.stopListening()
        }
        // The first four failures are reported as API errors, and the fifth is reported as
        // critical instead.
        assertTrue(errors.take(4).all { it.startsWith("API Error: 401") })
        assertTrue(errors[4], errors[4].startsWith("Critical error: Too many consecutive failures"))
        assertEquals(emptyList<Signal>(), delivered)
    }

    @Test
    fun aBaselineLostToANetworkErrorIsTakenAgainBeforeAnySignalIsDelivered() {
        // Binding port 0 picks a free port, and the socket closes at once, so connections are
        // refused until the stub opens it.
        val port = java.net.ServerSocket(0).use { it.localPort }
        // Overrides the address the feed set in setUp, so the first poll fails with a network
        // error.
        System.setProperty("itrade.base_url", "http://127.0.0.1:$port/") // no server there yet
        val listener = SignalListener(app, callback, "Gold Scalper").apply { setApiKey("GS-API-7F3K2") }
        listener.startListening(1)
        waitUntil(10_000) { errors.isNotEmpty() }
        // Created only after the first error, so the baseline poll was lost.
        val backend = BackendStub(port = port) // signals 101 and 102 are there from before the start
        try {
            // Two requests means the baseline was taken again and one more poll followed; if the
            // lost baseline had been skipped, 101 and 102 would have been delivered as new.
            waitUntil(10_000) { backend.requests.size >= 2 }
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            listener.stopListening()
            backend.stop()
        }
        assertTrue(errors[0], errors[0].startsWith("Network Error"))
        assertEquals(emptyList<Signal>(), delivered)
    }
}
