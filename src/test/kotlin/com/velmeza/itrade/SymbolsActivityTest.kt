/*
 * Tests SymbolsActivity, which fetches a product's symbols from the backend stub, shows one row
 * per symbol in a RecyclerView, and saves the user's choices through SymbolsManager. launch opens
 * the screen with the intent extras and waits until the progress overlay is gone. rows forces a
 * measure and layout so that the RecyclerView creates its child views, then maps them by the
 * symbol name they show. The tests edit rows, click Save and idle, then read back the stored
 * preferences. The last test checks SymbolsManager's lot-size and trade-count rules without the
 * screen.
 */
package com.velmeza.itrade

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velmeza.itrade.api.models.Signal
import com.velmeza.itrade.models.Symbol
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.SymbolsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SymbolsActivityTest {
    /**
     * Getters, so each use gets the current application and a fresh manager that reads what is
     * stored now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = SymbolsManager(app)

    @Before
    fun setUp() = StubHost.install()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the screen with the extras MainActivity's configure button sends and waits for the list. */
    private fun launch(productId: Int, licenseKey: String, apiCode: String? = null): SymbolsActivity {
        val intent = Intent(app, SymbolsActivity::class.java).putExtra("PRODUCT_ID", productId)
            .putExtra("API_CODE", apiCode).putExtra("LICENSE_KEY", licenseKey).putExtra("PRODUCT_NAME", "Robot")
        return Robolectric.buildActivity(SymbolsActivity::class.java, intent).setup().get().also { it.awaitLoaded() }
    }

    /**
     * waitUntil idles the main looper between checks, so the fetch reply gets handled while it
     * waits.
     */
    private fun SymbolsActivity.awaitLoaded() = waitUntil { findViewById<View>(R.id.progress_overlay).visibility == View.GONE }

    private fun SymbolsActivity.rows(height: Int = 8000): Map<String, View> {
        val list = findViewById<RecyclerView>(R.id.symbols_recycler_view)
        // A RecyclerView creates child views only during layout; 8000 px fits every row, while a
        // smaller height leaves some rows unbound.
        list.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, height)
        // Only attached children are returned, so rows scrolled off-screen are missing from the
        // map.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.symbol_name).text.toString() }
    }

    private fun View.field(id: Int) = findViewById<EditText>(id)

    /** Types [text] into a row's field and returns what the field then shows. */
    private fun View.enter(id: Int, text: String): String = field(id).run {
        // The text is read back after setText, so clamping or reformatting done by the row shows
        // up in the result.
        setText(text)
        this.text.toString()
    }

    @Test
    fun fetchesTheProductsSymbolsByApiCodeAndSavesTheChoice() {
        storeValidatedLicense(app, "GSLC-4821-ALPHA-9QX2", "Gold Scalper", 0L, "GS-API-7F3K2")
        val activity = launch(1, "GSLC-4821-ALPHA-9QX2", "GS-API-7F3K2")
        assertEquals(setOf("XAUUSD", "XAGUSD"), activity.rows().keys)
        // With an API code present, symbols are requested by api_code.
        assertTrue(StubHost.backend.requests.any { it.query.orEmpty().contains("endpoint=get_symbols") && it.query!!.contains("api_code=GS-API-7F3K2") })
        // Signals are fetched as well; their lots become the saved lot sizes checked below.
        assertTrue(StubHost.backend.requests.any { it.path == "/signals.php" })

        // All symbols is on by default; turning it off shows the per-symbol section, Save stores the choice.
        val switch = activity.findViewById<SwitchMaterial>(R.id.all_symbols_switch)
        assertTrue(switch.isChecked)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.symbols_filtering_section).visibility)
        switch.performClick()
        // Runs the work posted by the switch's listener before the section's visibility is read.
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.symbols_filtering_section).visibility)
        activity.findViewById<View>(R.id.save_button).performClick()
        idle()
        assertEquals("Symbol preferences saved", ShadowToast.getTextOfLatestToast())
        // Saving also closes the screen.
        assertTrue(activity.isFinishing)
        val saved = manager.getSymbolPreferences()
        assertFalse(saved.useAllSymbols)
        assertEquals(setOf("XAUUSD", "XAGUSD"), saved.selectedSymbols)
        // The signals' lots (0.05 and 0.10) became the symbols' lot sizes.
        assertEquals(mapOf("XAUUSD" to 0.05, "XAGUSD" to 0.10), saved.symbolLotSizes)
        // Each symbol is saved with 1 trade when none was entered.
        assertEquals(mapOf("XAUUSD" to 1, "XAGUSD" to 1), saved.symbolTrades)
    }

    @Test
    fun perSymbolSwitchLotSizeAndTradesAreClampedAndSaved() {
        storeValidatedLicense(app, "FTLC-1937-BRAVO-5ZK8", "Forex Trend")
        manager.saveUseAllSymbols(false)
        val activity = launch(2, "FTLC-1937-BRAVO-5ZK8")
        assertTrue(StubHost.backend.requests.any { it.query.orEmpty().contains("licenseKey=FTLC-1937-BRAVO-5ZK8") })
        val rows = activity.rows()
        assertEquals(setOf("EURUSD", "GBPUSD", "USDJPY"), rows.keys)

        val jpy = rows.getValue("USDJPY") // min 0.1, max 20 lots
        assertEquals(View.VISIBLE, jpy.findViewById<View>(R.id.lot_size_container).visibility)
        // 50 is clamped down to the 20-lot maximum and 0.01 up to the 0.1 minimum, both shown with
        // two decimals.
        assertEquals("20.00", jpy.enter(R.id.symbol_lot_size, "50"))
        assertEquals("0.10", jpy.enter(R.id.symbol_lot_size, "0.01"))
        // Typed one key at a time, a lot below 1 is not clamped before its decimals are in.
        assertEquals("0.5", jpy.field(R.id.symbol_lot_size).run { setText(""); "0.5".forEach { append("$it") }; text.toString() })
        assertEquals("0.25", jpy.enter(R.id.symbol_lot_size, "0.25"))
        // Trades are clamped to 1..100: 500 becomes 100, while 0 and an empty field become 1.
        assertEquals("100", jpy.enter(R.id.symbol_trades, "500"))
        assertEquals("1", jpy.enter(R.id.symbol_trades, "0"))
        assertEquals("1", jpy.enter(R.id.symbol_trades, ""))
        val eur = rows.getValue("EURUSD")
        // A comma as the decimal separator is accepted and saved as 0.5.
        eur.enter(R.id.symbol_lot_size, "0,5")
        eur.enter(R.id.symbol_trades, "3")
        val gbp = rows.getValue("GBPUSD")
        // Turned off, GBPUSD is left out of the saved selection, lot sizes and trades.
        gbp.findViewById<View>(R.id.symbol_switch).performClick()
        assertEquals(View.GONE, gbp.findViewById<View>(R.id.trades_container).visibility)

        activity.findViewById<View>(R.id.save_button).performClick()
        idle()
        val saved = manager.getSymbolPreferences()
        assertEquals(setOf("EURUSD", "USDJPY"), saved.selectedSymbols)
        assertEquals(mapOf("EURUSD" to 0.5, "USDJPY" to 0.25), saved.symbolLotSizes)
        // USDJPY keeps 1 trade because the empty entry was its last edit.
        assertEquals(mapOf("EURUSD" to 3, "USDJPY" to 1), saved.symbolTrades)
    }

    @Test
    fun refreshShowsTheFetchedSymbolsAndKeepsTheSavedSelection() {
        storeValidatedLicense(app, "FTLC-1937-BRAVO-5ZK8", "Forex Trend")
        manager.saveUseAllSymbols(false)
        manager.saveSelectedSymbols(setOf("EURUSD"))
        val activity = launch(2, "FTLC-1937-BRAVO-5ZK8")
        // Before the refresh, only the saved selection is shown as a row.
        assertEquals(setOf("EURUSD"), activity.rows().keys)
        activity.findViewById<View>(R.id.refresh_symbols_button).performClick()
        activity.awaitLoaded()
        // After the refresh, all three fetched symbols are shown, but only EURUSD is switched on;
        // the stored selection is unchanged, with no Save.
        waitUntil { activity.rows().size == 3 }
        val shownOn = activity.rows().filterValues { it.findViewById<SwitchMaterial>(R.id.symbol_switch).isChecked }.keys
        assertEquals(setOf("EURUSD"), shownOn)
        assertEquals(shownOn, manager.getSymbolPreferences().selectedSymbols)
    }

    @Test
    fun rowsRecycledWhileScrollingKeepEachSymbolsChoices() {
        storeValidatedLicense(app, "ZZLC-0000-GONE-0000", "Gone Robot")
        manager.saveUseAllSymbols(false)
        // The stub does not know product 0, so the screen falls back to its default list.
        val activity = launch(0, "ZZLC-0000-GONE-0000") // the 12 default symbols, all on
        val rows = activity.rows(600) // a few rows on screen, so scrolling rebinds them to other symbols
        rows.getValue("EURUSD").findViewById<View>(R.id.symbol_switch).performClick()
        rows.getValue("GBPUSD").enter(R.id.symbol_trades, "3")
        val list = activity.findViewById<RecyclerView>(R.id.symbols_recycler_view)
        // Scrolling down and back rebinds the few row views to other symbols, so the switch and
        // trade count must be kept apart from the views to survive.
        list.scrollBy(0, 5000)
        list.scrollBy(0, -5000)

        activity.findViewById<View>(R.id.save_button).performClick()
        idle()
        val saved = manager.getSymbolPreferences()
        assertFalse("EURUSD" in saved.selectedSymbols)
        assertEquals(3, saved.symbolTrades["GBPUSD"])
    }

    @Test
    fun onFailureShowsTheCachedOrTheDefaultList() {
        storeValidatedLicense(app, "ZZLC-0000-GONE-0000", "Gone Robot")
        val first = launch(0, "ZZLC-0000-GONE-0000")
        // The first launch reaches the stub, which answers with an error, and the default list of
        // 12 is shown.
        assertEquals("Error: API error: Product not found", ShadowToast.getTextOfLatestToast())
        assertEquals(12, first.rows().size)
        assertTrue(first.rows().keys.containsAll(listOf("EURUSD", "GBPCHF")))

        manager.saveSelectedSymbols(setOf("XAUUSD"))
        manager.saveSymbolLotSizes(mapOf("XAUUSD" to 0.3))
        // With the stub stopped, the request fails at the network level, and the saved selection
        // (XAUUSD) is shown instead of the default list.
        StubHost.backend.stop()
        val second = launch(0, "ZZLC-0000-GONE-0000")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Network error"))
        assertEquals(setOf("XAUUSD"), second.rows().keys)
    }

    @Test
    fun symbolsManagerLotSizeAndTradesRules() {
        val symbol = Symbol(name = "XAUUSD")
        // The signal carries 0.3 lots, while the stored values below are 0.2 lots and 5 trades.
        val signal = Signal(1, 1, "XAUUSD", "BUY", 2300.0, 2310.0, 2290.0, 0.3, "", "", "")
        manager.saveSymbolLotSizes(mapOf("XAUUSD" to 0.2))
        manager.saveSymbolTrades(mapOf("XAUUSD" to 5))

        // All symbols (the default): a fetched symbol takes the signal's lots, none without a signal, and 1 trade.
        assertEquals(0.3, manager.getLotSizeForSymbol("XAUUSD", symbol, signal)!!, 0.0)
        assertNull(manager.getLotSizeForSymbol("XAUUSD", symbol, null))
        assertEquals(1, manager.getTradesForSymbol("XAUUSD", symbol, signal))
        // Looked up by name alone, the stored values hold.
        assertEquals(0.2, manager.getLotSizeForSymbol("XAUUSD")!!, 0.0)
        assertEquals(5, manager.getTradesForSymbol("XAUUSD"))

        manager.saveUseAllSymbols(false)
        // With all symbols off, the stored values win over the signal's lots; a symbol with
        // nothing stored gets no lot size and 1 trade.
        assertEquals(0.2, manager.getLotSizeForSymbol("XAUUSD", symbol, signal)!!, 0.0)
        assertEquals(5, manager.getTradesForSymbol("XAUUSD", symbol, signal))
        assertNull(manager.getLotSizeForSymbol("EURUSD", symbol, signal))
        assertEquals(1, manager.getTradesForSymbol("EURUSD", symbol, signal))
    }
}
