/*
 * Lets the user choose which trading symbols a product uses, with a lot size and trade count for
 * each, and stores that choice through SymbolsManager. onCreate reads the view references and the
 * credentials, then draws the header and switch, then loads the symbol list. The list comes from
 * the stored selection, or from the network by API code, license key or product ID, joined with
 * signals fetched by API code. The symbols list is shared state: every load replaces its contents,
 * and saving reads the user's choices back from it. If a fetch fails, the stored selection is
 * shown, or a fixed list of forex pairs when nothing is stored.
 */
package com.velmeza.itrade

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velmeza.itrade.adapters.SymbolsAdapter
import com.velmeza.itrade.api.ApiHelper
import com.velmeza.itrade.api.ApiResponse
import com.velmeza.itrade.api.ApiService
import com.velmeza.itrade.api.models.Signal
import com.velmeza.itrade.models.Symbol
import com.velmeza.itrade.models.SymbolPreferences
import com.velmeza.itrade.models.SymbolsResponse
import com.velmeza.itrade.utils.ImageUtils
import com.velmeza.itrade.utils.LicenseValidator
import com.velmeza.itrade.utils.SymbolsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SymbolsActivity : AppCompatActivity() {

    private val TAG = "SymbolsActivity"

    // UI Components
    private lateinit var productIcon: ImageView
    private lateinit var productName: TextView
    private lateinit var refreshButton: MaterialButton
    private lateinit var allSymbolsSwitch: SwitchMaterial
    private lateinit var symbolsFilteringSection: LinearLayout
    private lateinit var symbolsRecyclerView: RecyclerView
    private lateinit var saveButton: MaterialButton
    private lateinit var progressOverlay: FrameLayout

    // Logic Components
    private lateinit var symbolsManager: SymbolsManager
    private lateinit var licenseValidator: LicenseValidator
    private lateinit var apiHelper: ApiHelper
    private lateinit var apiService: ApiService
    private lateinit var adapter: SymbolsAdapter

    // Data Variables
    private var productId = 0
    private var productTitle = ""
    private var apiCode: String? = null
    private var licenseKey: String? = null
    private var productImageUrl: String? = null
    private val symbols = mutableListOf<Symbol>()
    /**
     * Coroutines launched without a dispatcher run on the main thread, so they can touch views
     * directly. The scope's Job is cancelled in onDestroy, which stops the image load and symbol
     * fetch still running.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())

    // Lifecycle Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_symbols)

        // The order matters. initializeComponents fills productTitle and productImageUrl, which
        // setupUI reads. setupUI creates the adapter, and loadSymbolsAndSignals needs it when it
        // calls updateSymbolsList; without it the lateinit adapter would throw.
        initializeComponents()
        setupUI()
        loadProductInfo()
        loadSymbolsAndSignals()
    }

    // Initialization Methods
    private fun initializeComponents() {
        productIcon = findViewById(R.id.product_icon)
        productName = findViewById(R.id.product_name)
        refreshButton = findViewById(R.id.refresh_symbols_button)
        allSymbolsSwitch = findViewById(R.id.all_symbols_switch)
        symbolsFilteringSection = findViewById(R.id.symbols_filtering_section)
        symbolsRecyclerView = findViewById(R.id.symbols_recycler_view)
        saveButton = findViewById(R.id.save_button)
        progressOverlay = findViewById(R.id.progress_overlay)

        symbolsManager = SymbolsManager(this)
        licenseValidator = LicenseValidator(this)
        apiHelper = ApiHelper(this)
        apiService = ApiService.create(this)

        // 0 stands for a missing product ID, and the fetch branch accepts only IDs above 0.
        productId = intent.getIntExtra("PRODUCT_ID", 0)
        // An intent extra takes precedence over the value LicenseValidator returns. For the
        // product name, the literal "Trading Bot" is used only when both are null.
        apiCode = intent.getStringExtra("API_CODE") ?: licenseValidator.getApiCode()
        licenseKey = intent.getStringExtra("LICENSE_KEY") ?: licenseValidator.getLicenseKey()
        productImageUrl = intent.getStringExtra("PRODUCT_IMAGE")
        productTitle = intent.getStringExtra("PRODUCT_NAME") ?: licenseValidator.getProductName() ?: "Trading Bot"
    }

    private fun setupUI() {
        productName.text = productTitle

        // A null or empty URL skips loading and shows the default icon. Otherwise the image loads
        // on the IO dispatcher and is set back on Main, falling back to the default icon when the
        // bitmap is null.
        if (!productImageUrl.isNullOrEmpty()) {
            coroutineScope.launch(Dispatchers.IO) {
                val bitmap = ImageUtils.loadImageFromAnySource(this@SymbolsActivity, productImageUrl)
                withContext(Dispatchers.Main) {
                    if (bitmap != null) {
                        productIcon.setImageBitmap(bitmap)
                    } else {
                        productIcon.setImageResource(R.drawable.default_robot_icon)
                    }
                }
            }
        } else {
            productIcon.setImageResource(R.drawable.default_robot_icon)
        }

        val preferences = symbolsManager.getSymbolPreferences()
        // This is set before the change listener is attached, so restoring the saved state does
        // not run the listener.
        allSymbolsSwitch.isChecked = preferences.useAllSymbols
        updateSymbolsFilteringVisibility(preferences.useAllSymbols)

        adapter = SymbolsAdapter(symbolsManager)
        symbolsRecyclerView.layoutManager = LinearLayoutManager(this)
        symbolsRecyclerView.adapter = adapter

        // forceRefresh skips the stored-selection shortcut, so a network fetch always runs.
        refreshButton.setOnClickListener {
            loadSymbolsAndSignals(forceRefresh = true)
        }

        // Toggling only changes section visibility and redraws the rows. No fetch runs, and the
        // new value is stored only when Save is pressed. Until then, loadSymbolsAndSignals keeps
        // reading the previously saved useAllSymbols.
        allSymbolsSwitch.setOnCheckedChangeListener { _, isChecked ->
            updateSymbolsFilteringVisibility(isChecked)
            adapter.notifyDataSetChanged()
        }

        // The screen closes even if saving throws, because saveSymbolPreferences catches the error
        // and only shows a toast.
        saveButton.setOnClickListener {
            saveSymbolPreferences()
            finish()
        }
    }

    private fun updateSymbolsFilteringVisibility(useAllSymbols: Boolean) {
        // When all symbols are used, the per-symbol selection section is hidden.
        symbolsFilteringSection.visibility = if (useAllSymbols) View.GONE else View.VISIBLE
    }

    private fun loadProductInfo() {
        // This only logs and shows a toast; it does not stop loading. With no ID, code or key, the
        // fetch below gets null from its else branch. That null falls into the error path with
        // "Unknown error", which then shows the stored or default symbols.
        if (productId <= 0 && apiCode.isNullOrEmpty() && licenseKey.isNullOrEmpty()) {
            Log.e(TAG, "No product ID, API code, or license key available")
            Toast.makeText(this, "Failed to load product information", Toast.LENGTH_SHORT).show()
            return
        }
        Log.d(TAG, "Product info already loaded: ID=$productId, Name=$productTitle")
    }

    /**
     * Builds the list shown on screen from stored preferences, the symbols endpoint and the
     * signals endpoint. It persists the merged result, and every branch ends by hiding the
     * progress overlay.
     */
    private fun loadSymbolsAndSignals(forceRefresh: Boolean = false) {
        showLoading(true)

        coroutineScope.launch {
            try {
                val preferences = symbolsManager.getSymbolPreferences()
                val symbolLotSizes = preferences.symbolLotSizes
                val symbolTrades = preferences.symbolTrades
                val useAllSymbols = preferences.useAllSymbols
                Log.d(TAG, "useAllSymbols: $useAllSymbols, apiCode present: ${!apiCode.isNullOrEmpty()}")

                // The stored selection is used as-is only when no refresh was forced,
                // useAllSymbols is off and the stored set is non-empty. Each stored symbol is
                // shown as selected, with lot size 0.0 and 1 trade when no per-symbol value is
                // stored.
                if (!forceRefresh && !useAllSymbols) {
                    val cachedSymbols = preferences.selectedSymbols
                    if (cachedSymbols.isNotEmpty()) {
                        Log.d(TAG, "Using cached symbols: ${cachedSymbols.size} symbols: $cachedSymbols")
                        val symbolList = cachedSymbols.map { symbolName ->
                            Symbol(
                                name = symbolName,
                                isSelected = true,
                                lotSize = symbolLotSizes[symbolName] ?: 0.0,
                                trades = symbolTrades[symbolName] ?: 1
                            )
                        }
                        updateSymbolsList(symbolList, emptyMap())
                        showLoading(false)
                        return@launch
                    }
                }

                // Credentials are tried in a fixed priority. For example, with apiCode null, a
                // license key present and productId 5, symbols are fetched by license key and the
                // product ID is ignored.
                val symbolsResponse = when {
                    !apiCode.isNullOrEmpty() -> {
                        Log.d(TAG, "Fetching symbols by API code")
                        apiHelper.getSymbolsByApiCode(apiCode!!)
                    }
                    !licenseKey.isNullOrEmpty() -> {
                        Log.d(TAG, "Fetching symbols by license key")
                        apiHelper.getSymbolsByLicense(licenseKey!!)
                    }
                    productId > 0 -> {
                        Log.d(TAG, "Fetching symbols by product ID: $productId")
                        apiHelper.getSymbolsByProductId(productId)
                    }
                    else -> {
                        Log.e(TAG, "No valid credentials to fetch symbols")
                        null
                    }
                }

                // A null response also fails this check and goes to the error branch. The cast to
                // SymbolsResponse throws ClassCastException if the data has another type, and the
                // catch block below handles it.
                if (symbolsResponse is ApiResponse.Success<*>) {
                    val symbolsData = symbolsResponse.data as SymbolsResponse
                    val fetchedSymbols = symbolsData.symbols
                    Log.d(TAG, "Fetched ${fetchedSymbols.size} symbols: ${fetchedSymbols.map { it.name }}")

                    // Fetch signals to include lot sizes
                    val signalsResponse = apiCode?.let { apiHelper.getSignalsByApiCode(it) }
                    val signalsBySymbol: Map<String, Signal> = if (signalsResponse is ApiResponse.Success<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val signalList = signalsResponse.data as? List<Signal>
                        if (signalList != null) {
                            Log.d(TAG, "Fetched ${signalList.size} signals: ${signalList.map { it.symbol }}")
                            // Keys are normalized by removing spaces and underscores and
                            // uppercasing. For example, "eur_usd" and "EUR USD" both become
                            // "EURUSD", and symbol names are normalized the same way before
                            // lookup.
                            signalList.sortedByDescending { it.created_at }
                                .associateBy { it.symbol.replace(" ", "").replace("_", "").uppercase() }
                        } else {
                            Log.w(TAG, "Signals data is not a List<Signal>: ${signalsResponse.data}")
                            emptyMap()
                        }
                    } else {
                        val errorMessage = (signalsResponse as? ApiResponse.Error)?.message ?: "No apiCode or API failure"
                        Log.e(TAG, "No signals fetched: $errorMessage")
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@SymbolsActivity, "Failed to fetch signals: $errorMessage", Toast.LENGTH_LONG).show()
                        }
                        emptyMap()
                    }
                    Log.d(TAG, "Signals by symbol (normalized): ${signalsBySymbol.keys}")

                    // Apply signal-based filtering only when useAllSymbols is true
                    val filteredSymbols = if (useAllSymbols) {
                        // Only when useAllSymbols is on, symbols without a matching signal are
                        // dropped. For example, if "GBP_JPY" and "EURUSD" are fetched and the only
                        // signal is "EUR USD", only EURUSD remains.
                        fetchedSymbols.filter { symbol ->
                            val normalizedSymbol = symbol.name.replace(" ", "").replace("_", "").uppercase()
                            val hasSignal = signalsBySymbol.containsKey(normalizedSymbol)
                            if (!hasSignal) {
                                Log.w(TAG, "No signal for symbol: ${symbol.name} (normalized: $normalizedSymbol), excluding")
                            }
                            hasSignal
                        }
                    } else {
                        fetchedSymbols
                    }

                    // After this loop the filtered list is written back to preferences, with lot
                    // sizes and trades for every filtered symbol, selected or not. A refresh
                    // therefore overwrites stored values even if Save is never pressed.
                    filteredSymbols.forEach { symbol ->
                        val cachedSymbols = preferences.selectedSymbols
                        // All symbols are selected when useAllSymbols is on or nothing was stored.
                        // Otherwise membership uses the exact stored name, not the normalized one,
                        // so "EUR_USD" does not match a stored "EURUSD".
                        symbol.isSelected = if (useAllSymbols || cachedSymbols.isEmpty()) {
                            true
                        } else {
                            cachedSymbols.contains(symbol.name)
                        }
                        val normalizedSymbol = symbol.name.replace(" ", "").replace("_", "").uppercase()
                        // With useAllSymbols on, every symbol left after filtering has a signal,
                        // so the lot size comes from that signal's lots and trades is forced to 1.
                        // Otherwise the stored per-symbol values are used, defaulting to 0.0 lots
                        // and 1 trade.
                        symbol.lotSize = if (useAllSymbols && signalsBySymbol.containsKey(normalizedSymbol)) {
                            val signalLotSize = signalsBySymbol[normalizedSymbol]!!.lots
                            Log.d(TAG, "Setting signal lotSize: $signalLotSize for symbol: ${symbol.name} (normalized: $normalizedSymbol)")
                            signalLotSize
                        } else {
                            symbolLotSizes[symbol.name] ?: 0.0
                        }
                        symbol.trades = if (useAllSymbols && signalsBySymbol.containsKey(normalizedSymbol)) {
                            1
                        } else {
                            symbolTrades[symbol.name] ?: 1
                        }
                    }

                    // Save the filtered symbol list to SymbolsManager
                    symbolsManager.saveSymbolPreferences(
                        SymbolPreferences(
                            useAllSymbols = preferences.useAllSymbols,
                            selectedSymbols = filteredSymbols.filter { it.isSelected }.map { it.name }.toSet(),
                            defaultLotSize = 0.0,
                            symbolLotSizes = filteredSymbols.associate { it.name to it.lotSize },
                            symbolTrades = filteredSymbols.associate { it.name to it.trades }
                        )
                    )

                    updateSymbolsList(filteredSymbols, signalsBySymbol)

                    // For example, if 10 symbols are fetched and 7 have signals, the list shows 7
                    // and this toast explains the gap.
                    if (useAllSymbols && filteredSymbols.size < fetchedSymbols.size) {
                        Toast.makeText(
                            this@SymbolsActivity,
                            "Some symbols excluded due to missing signals",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    showLoading(false)
                } else {
                    // Both an ApiResponse.Error and a null response end up here. Null has no
                    // message, so "Unknown error" is shown.
                    val errorMessage = (symbolsResponse as? ApiResponse.Error)?.message ?: "Unknown error"
                    Log.e(TAG, "Error loading symbols: $errorMessage")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@SymbolsActivity, "Error: $errorMessage", Toast.LENGTH_SHORT).show()
                        loadCachedSymbols()
                        showLoading(false)
                    }
                }
            } catch (e: Exception) {
                // This also catches the unchecked casts above and anything thrown by the helpers,
                // then falls back to stored data in the same way as an error response.
                Log.e(TAG, "Exception loading symbols or signals: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SymbolsActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    loadCachedSymbols()
                    showLoading(false)
                }
            }
        }
    }

    /**
     * Fallback after a failed load. It shows the stored selected symbols, all marked selected,
     * with stored lot sizes and trades or the defaults of 0.0 lots and 1 trade. With nothing
     * stored, it shows the fixed list below. Signal data is always empty here.
     */
    private fun loadCachedSymbols() {
        val preferences = symbolsManager.getSymbolPreferences()
        val symbolLotSizes = preferences.symbolLotSizes
        val symbolTrades = preferences.symbolTrades
        val cachedSymbols = preferences.selectedSymbols

        if (cachedSymbols.isNotEmpty()) {
            Log.d(TAG, "Using cached symbols after failure: ${cachedSymbols.size} symbols: $cachedSymbols")
            val symbolList = cachedSymbols.map { symbolName ->
                Symbol(
                    name = symbolName,
                    isSelected = true,
                    lotSize = symbolLotSizes[symbolName] ?: 0.0,
                    trades = symbolTrades[symbolName] ?: 1
                )
            }
            updateSymbolsList(symbolList, emptyMap())
        } else {
            Log.d(TAG, "Using default forex symbols")
            // Twelve forex pairs, each selected with 0.0 lots and 1 trade.
            val defaultSymbols = listOf(
                "EURUSD", "GBPUSD", "USDJPY", "USDCHF", "AUDUSD",
                "USDCAD", "NZDUSD", "EURGBP", "EURCHF", "EURJPY",
                "GBPJPY", "GBPCHF"
            ).map { Symbol(name = it, isSelected = true, lotSize = 0.0, trades = 1) }
            updateSymbolsList(defaultSymbols, emptyMap())
        }
    }

    private fun updateSymbolsList(
        newSymbols: List<Symbol>,
        signalsBySymbol: Map<String, Signal>
    ) {
        // The contents are replaced rather than the reference, because saveSymbolPreferences reads
        // selection, lot size and trades from this same list. The adapter gets a copy: ListAdapter
        // ignores a list it already holds, so a refresh would not show.
        symbols.clear()
        symbols.addAll(newSymbols)
        adapter.submitList(symbols.toList(), signalsBySymbol)
    }

    /**
     * Builds preferences from the switch state and the current symbols list. Only selected symbols
     * keep their lot size and trade count, so values on unselected rows are dropped. For example,
     * 3 symbols with 2 selected give 2 entries in each map. defaultLotSize is always written as
     * 0.0.
     */
    private fun saveSymbolPreferences() {
        try {
            val useAllSymbols = allSymbolsSwitch.isChecked
            // adapter.submitList received symbols.toList(), which copies the list but not the
            // Symbol objects. The adapter rows and this list therefore refer to the same
            // instances.
            val selectedSymbols = symbols.filter { it.isSelected }.map { it.name }.toSet()
            val symbolLotSizes = symbols.filter { it.isSelected }.associate { it.name to it.lotSize }
            val symbolTrades = symbols.filter { it.isSelected }.associate { it.name to it.trades }
            val preferences = SymbolPreferences(
                useAllSymbols = useAllSymbols,
                selectedSymbols = selectedSymbols,
                defaultLotSize = 0.0,
                symbolLotSizes = symbolLotSizes,
                symbolTrades = symbolTrades
            )
            symbolsManager.saveSymbolPreferences(preferences)
            Log.d(TAG, "Saved preferences: useAllSymbols=$useAllSymbols, ${selectedSymbols.size} symbols, ${symbolLotSizes.size} symbol-specific lot sizes, ${symbolTrades.size} symbol-specific trades")
            Toast.makeText(this, "Symbol preferences saved", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error saving symbol preferences: ${e.message}", e)
            Toast.makeText(this, "Error saving preferences: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    fun showLoading(show: Boolean) {
        // Called on the main thread from both the UI callbacks and the main-dispatcher coroutines.
        progressOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is cancelled here because it is not tied to the activity lifecycle, so running
        // loads would otherwise continue after the views are gone.
        coroutineScope.cancel()
    }
}
