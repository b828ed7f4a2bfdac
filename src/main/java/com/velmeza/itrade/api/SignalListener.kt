/*
 * Polls a signals endpoint on a fixed schedule and passes each new signal that matches the product
 * name and symbol choices to the callback, with its lot size possibly overridden from
 * SymbolsManager. startListening resets state, enqueues a baseline request and schedules
 * fetchSignals. Each poll asks for the baseline again until baselineRecorded is set, then runs
 * unseen signals through isSignalAllowed, isValidSignal and adjustLotSize before tracking and
 * delivering them. knownSignalIds and lastSignalId are read and changed under the instance lock,
 * because the poll thread and Retrofit's callback threads both reach them. Failed requests go
 * through handleError, which stops the listener after five in a row.
 */
package com.velmeza.itrade.api

import android.content.Context
import android.util.Log
import com.velmeza.itrade.api.models.Signal
import com.velmeza.itrade.utils.LicenseValidator
import com.velmeza.itrade.utils.SymbolsManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Listens for new trading signals and notifies callbacks
 */
class SignalListener(
    private val context: Context,
    private val callback: SignalCallback,
    private var productName: String
) {
    private val TAG = "SignalListener"
    /**
     * Created once per listener and used for both the baseline request and every poll.
     */
    private val apiService = ApiService.create(context)
    /**
     * Null until startListening builds it, and set back to null by stopListening.
     */
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Set by the scheduler's thread factory, so stopListening can tell whether it is running on
     * the poll thread itself.
     */
    private var pollThread: Thread? = null
    /**
     * Stops a second start, and makes callbacks that arrive after a stop return without touching
     * state.
     */
    private var isRunning = false

    // Signal tracking
    private var lastSignalId = 0L
    /**
     * Volatile because a Retrofit callback writes it and the poll thread reads it. It is false
     * from each start until a baseline response has been stored.
     */
    @Volatile private var baselineRecorded = false
    /**
     * Holds every ID from the baseline and every accepted signal. Nothing clears it on restart, so
     * IDs from an earlier run stay known.
     */
    private val knownSignalIds = mutableSetOf<Long>()
    /**
     * When null, each fetch falls back to ApiService.getApiKey() at the moment it builds the
     * request.
     */
    private var apiKey: String? = null

    /**
     * Only formats the poll timestamp in the log, in UTC regardless of device time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // Error handling
    private var consecutiveFailures = 0
    /**
     * The fifth error in a row reported through handleError stops the listener.
     */
    private val MAX_CONSECUTIVE_FAILURES = 5
    private val symbolsManager: SymbolsManager = SymbolsManager(context)

    /**
     * The license code is preferred over the key already held by ApiService, and a non-empty
     * result is pushed back to ApiService so both agree. An exception here is only logged, which
     * can leave apiKey null; startListening then refuses to start unless ApiService has a key.
     */
    init {
        Log.d(TAG, "Initializing SignalListener with productName: '$productName' (length: ${productName.length})")
        try {
            this.apiKey = LicenseValidator(context).getApiCode() ?: ApiService.getApiKey()
            val initialApiKey = this.apiKey
            if (!initialApiKey.isNullOrEmpty()) {
                ApiService.setApiKey(initialApiKey)
                // Only the first five characters of the key are logged.
                Log.d(TAG, "Initialized with API key: ${initialApiKey.take(5)}***, listening for productName: '$productName'")
            } else {
                Log.w(TAG, "No API key available during initialization, productName: '$productName'")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing with license validator: ${e.message}, productName: '$productName'", e)
        }
    }

    /**
     * Sets the API key for authentication
     */
    fun setApiKey(newApiKey: String) {
        // Takes effect on the next request built, since each fetch reads apiKey then. A running
        // listener is not restarted.
        apiKey = newApiKey
        ApiService.setApiKey(newApiKey) // Propagate to ApiService
        Log.d(TAG, "API key updated: ${newApiKey.take(5)}***, listening for productName: '$productName'")
    }

    /**
     * Updates the product name used for filtering signals
     */
    fun updateProductName(newProductName: String) {
        val oldProductName = productName
        // A blank name falls back to "Trading Robot", e.g. "   " becomes "Trading Robot" and "
        // Gold EA " becomes "Gold EA". The constructor value gets no such default.
        productName = newProductName.trim().takeIf { it.isNotEmpty() } ?: "Trading Robot"
        Log.d(TAG, "Updated productName from '$oldProductName' to '$productName'")
    }

    /**
     * Checks if a signal is allowed based on productName and symbol filters
     * @param signal The incoming signal to evaluate
     * @return True if the signal is allowed, false otherwise
     */
    private fun isSignalAllowed(signal: Signal): Boolean {
        // Normalize comment and productName by trimming whitespace and normalizing whitespace/control chars
        val normalizedComment = signal.comment
            ?.trim()
            ?.replace(Regex("[\\p{Cntrl}\\s]+"), " ") // Match productName normalization
            .orEmpty()
        // Both sides collapse runs of whitespace and control characters to one space after
        // trimming. For example, comment "Gold\t\tEA " becomes "Gold EA", and this matches product
        // name "gold EA" below.
        val normalizedProductName = productName
            .trim()
            .replace(Regex("[\\p{Cntrl}\\s]+"), " ")
        
        // A signal with a null or empty comment is always rejected, even when the product name is
        // empty too.
        Log.d(TAG, "Checking signal comment: '$normalizedComment' (length: ${normalizedComment.length}) against productName: '$normalizedProductName' (length: ${normalizedProductName.length})")
        
        // Check productName match (case-insensitive)
        if (normalizedComment.isEmpty() || !normalizedComment.equals(normalizedProductName, ignoreCase = true)) {
            Log.w(TAG, "Signal filtered out: comment='$normalizedComment' does not match productName='$normalizedProductName'")
            return false
        }
        Log.d(TAG, "Signal passed comment filter: comment='$normalizedComment' matches productName='$normalizedProductName'")

        // Check symbol selection if not using all symbols
        val useAllSymbols = symbolsManager.getUseAllSymbols()
        Log.d(TAG, "Checking symbol: ${signal.symbol}, useAllSymbols=$useAllSymbols, productName: '$productName'")
        // The symbol check applies only when the user has not chosen all symbols. Then the symbol
        // must be selected in SymbolsManager.
        if (!useAllSymbols) {
            val isSelected = symbolsManager.isSymbolSelected(signal.symbol)
            Log.d(TAG, "Symbol ${signal.symbol} allowed: $isSelected, productName: '$productName'")
            if (!isSelected) {
                Log.w(TAG, "Signal filtered out: symbol=${signal.symbol} not selected in user preferences, productName: '$productName'")
                return false
            }
        }
        Log.d(TAG, "Signal passed symbol filter: symbol=${signal.symbol}, productName: '$productName'")
        return true
    }

    /**
     * Adjusts the lot size of the signal based on SymbolsManager settings
     * @param signal The incoming signal
     * @return A new Signal with adjusted lot size if user override exists, otherwise the original signal
     */
    private fun adjustLotSize(signal: Signal): Signal {
        Log.d(TAG, "Adjusting lot size for signal ID=${signal.id}, symbol=${signal.symbol}, current lots=${signal.lots}, productName: '$productName'")
        // A null result, or one equal to the current lots, keeps the signal unchanged.
        val lotSizeForSymbol = symbolsManager.getLotSizeForSymbol(signal.symbol, null, signal)
        if (lotSizeForSymbol != null && lotSizeForSymbol != signal.lots) {
            Log.d(TAG, "Adjusted lot size for ${signal.symbol} from ${signal.lots} to $lotSizeForSymbol, productName: '$productName'")
            // The copy keeps the ID and every other field. For example, lots 0.10 with an override
            // of 0.05 yields the same signal with lots 0.05.
            return signal.copy(lots = lotSizeForSymbol)
        }
        Log.d(TAG, "Kept original lot size for ${signal.symbol}: ${signal.lots}, productName: '$productName'")
        return signal
    }

    /**
     * Updates the tracking of signal IDs
     * @param signalId The ID of the processed signal
     */
    @Synchronized
    private fun updateSignalTracking(signalId: Long) {
        // @Synchronized takes the same lock as synchronized(this@SignalListener), so calling this
        // from inside that block in fetchSignals re-enters it without blocking.
        Log.d(TAG, "Updating signal tracking: signalId=$signalId, lastSignalId=$lastSignalId, productName: '$productName'")
        // Keeps the highest ID seen: tracking 12 after 15 leaves lastSignalId at 15.
        if (signalId > lastSignalId) {
            lastSignalId = signalId
        }
        knownSignalIds.add(signalId)
        Log.d(TAG, "Known signal IDs: ${knownSignalIds.size}, latest ID: $lastSignalId, productName: '$productName'")
    }

    /**
     * Checks if a signal ID has been processed
     * @param signalId The signal ID to check
     * @return True if the signal is known, false otherwise
     */
    @Synchronized
    private fun isKnownSignal(signalId: Long): Boolean {
        // Duplicates are decided only by membership here, so a never-seen ID lower than
        // lastSignalId is still treated as new.
        val isKnown = knownSignalIds.contains(signalId)
        Log.d(TAG, "Checking if signal ID=$signalId is known: $isKnown, productName: '$productName'")
        return isKnown
    }

    /**
     * Starts listening for new trading signals
     * @param intervalSeconds The interval in seconds between polling attempts
     */
    fun startListening(intervalSeconds: Int = 5) {
        // A second call while running is ignored, and the first call's interval stays in force.
        if (isRunning) {
            Log.w(TAG, "Signal listener already running, productName: '$productName'")
            return
        }
        // This check runs before isRunning is set, so a missing key leaves the listener stopped.
        // The error goes straight to onError and is not counted as a failure.
        val effectiveApiKey = apiKey ?: ApiService.getApiKey()
        if (effectiveApiKey.isNullOrEmpty()) {
            Log.e(TAG, "No API key available, cannot start listener, productName: '$productName'")
            callback.onError("Authentication error: No API key available")
            return
        }
        Log.d(TAG, "Starting signal listener with API key: ${effectiveApiKey.take(5)}***, interval: $intervalSeconds seconds, productName: '$productName'")
        isRunning = true
        consecutiveFailures = 0
        // Cleared so that a restart collects a fresh baseline before any poll delivers signals.
        baselineRecorded = false
        // The baseline request runs asynchronously; fetchSignals delivers nothing until its answer
        // is recorded.
        fetchInitialSignals()
        // The first poll runs one full interval after start. intervalSeconds must be above zero,
        // because scheduleAtFixedRate rejects a period of zero or less.
        scheduler = Executors.newSingleThreadScheduledExecutor { task -> Thread(task).also { pollThread = it } }.apply {
            scheduleAtFixedRate(
                { fetchSignals() },
                intervalSeconds.toLong(),
                intervalSeconds.toLong(),
                TimeUnit.SECONDS
            )
        }
        Log.d(TAG, "Scheduled signal polling every $intervalSeconds seconds, productName: '$productName'")
    }

    /**
     * Stops listening for signals and shuts down the scheduler
     */
    fun stopListening() {
        Log.d(TAG, "Stopping signal listener, productName: '$productName'")
        // Cleared first so that any response arriving after this point is ignored by the
        // callbacks.
        isRunning = false
        // handleError also reaches this, either on the poll thread (missing key) or on a Retrofit
        // callback thread.
        scheduler?.let {
            // Prevents further scheduled runs; a poll already running may still finish.
            it.shutdown()
            try {
                // This waits up to 5 seconds for a running poll task to return, unless it is that
                // task itself stopping. The HTTP callbacks it enqueued run outside the scheduler
                // and are not waited for.
                if (Thread.currentThread() != pollThread && !it.awaitTermination(5, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Scheduler did not terminate gracefully, forcing shutdown, productName: '$productName'")
                    it.shutdownNow()
                }
            } catch (e: InterruptedException) {
                Log.e(TAG, "Interrupted while shutting down scheduler: ${e.message}, productName: '$productName'", e)
                it.shutdownNow()
                // Restores the interrupt flag that awaitTermination cleared, so callers up the
                // stack can still see it.
                Thread.currentThread().interrupt()
            }
        }
        scheduler = null
        // A later start begins counting failures from zero.
        consecutiveFailures = 0
        Log.d(TAG, "Signal listener stopped, productName: '$productName'")
    }

    /**
     * Fetches initial signals on startup to establish baseline
     */
    private fun fetchInitialSignals() {
        // Key resolution matches startListening. When called from a poll, fetchSignals has already
        // checked the key, so this branch mainly matters on start.
        val effectiveApiKey = apiKey ?: ApiService.getApiKey()
        if (effectiveApiKey.isNullOrEmpty()) {
            Log.e(TAG, "No API key available for initial signals fetch, productName: '$productName'")
            callback.onError("Authentication error: No API key available")
            return
        }
        Log.d(TAG, "Fetching initial signals with API key: ${effectiveApiKey.take(5)}***, productName: '$productName'")
        // enqueue returns at once. While no baseline is recorded, each poll sends another of these
        // requests, so several can be in flight, and every successful one adds its IDs.
        apiService.getSignals(effectiveApiKey).enqueue(object : Callback<SignalsResponse> {
            override fun onResponse(
                call: Call<SignalsResponse>,
                response: Response<SignalsResponse>
            ) {
                if (!isRunning) {
                    Log.d(TAG, "Listener stopped, ignoring initial signals response, productName: '$productName'")
                    return
                }
                Log.d(TAG, "Initial signals API response: code=${response.code()}, body=${response.body()}, productName: '$productName'")
                if (response.isSuccessful) {
                    val signalsResponse = response.body()
                    if (signalsResponse?.success == true) {
                        val signals = signalsResponse.signals
                        Log.d(TAG, "Received ${signals.size} initial signals, productName: '$productName'")
                        // Holds the instance lock while the baseline is written, so a poll
                        // response on another thread cannot read a half-filled set.
                        synchronized(this@SignalListener) {
                            for (signal in signals) {
                                Log.d(TAG, "Initial signal: ID=${signal.id}, comment='${signal.comment}', symbol=${signal.symbol}, productName: '$productName'")
                                // Every baseline ID is marked known whatever its comment or
                                // symbol, so none of these signals is ever delivered.
                                knownSignalIds.add(signal.id)
                                if (signal.id > lastSignalId) {
                                    lastSignalId = signal.id
                                }
                            }
                        }
                        Log.d(TAG, "Initialized with ${knownSignalIds.size} known signals, latest ID: $lastSignalId, productName: '$productName'")
                        // Set only after the IDs are stored, so a poll that sees true finds the
                        // full baseline in place.
                        baselineRecorded = true
                        consecutiveFailures = 0
                    } else {
                        // A null body or success other than true counts as a failure just like an
                        // HTTP error.
                        val errorMsg = "API Error: Failed to get initial signals, response=${signalsResponse ?: "null"}"
                        Log.e(TAG, "$errorMsg, productName: '$productName'")
                        handleError(errorMsg)
                    }
                } else {
                    val errorMsg = "API Error: ${response.code()} - ${response.message()}"
                    Log.e(TAG, "$errorMsg, productName: '$productName'")
                    // A 401 only adds the request URL to the log. It is counted like any other
                    // error.
                    if (response.code() == 401) {
                        Log.e(TAG, "Authentication error! API Key: ${effectiveApiKey.take(5)}***, URL: ${call.request().url}, productName: '$productName'")
                    }
                    handleError(errorMsg)
                }
            }

            override fun onFailure(call: Call<SignalsResponse>, t: Throwable) {
                if (!isRunning) {
                    Log.d(TAG, "Listener stopped, ignoring initial signals failure, productName: '$productName'")
                    return
                }
                val errorMsg = "Network Error: ${t.message}"
                Log.e(TAG, "$errorMsg, productName: '$productName'", t)
                handleError(errorMsg)
            }
        })
    }

    /**
     * Fetches signals from the API
     */
    private fun fetchSignals() {
        // Unlike startListening, a missing key here counts toward the five-failure stop.
        val effectiveApiKey = apiKey ?: ApiService.getApiKey()
        if (effectiveApiKey.isNullOrEmpty()) {
            Log.e(TAG, "No API key available for signals fetch, productName: '$productName'")
            handleError("Authentication error: No API key available")
            return
        }
        // Without a recorded baseline (its request failed or is still on its way) this poll asks
        // for it again, so signals from before the start are never delivered as new.
        if (!baselineRecorded) {
            fetchInitialSignals()
            return
        }
        Log.d(TAG, "Polling for new signals at ${dateFormat.format(Date())} with API key: ${effectiveApiKey.take(5)}***, productName: '$productName'")
        // Each poll fetches the full list; new signals are found by comparing IDs with
        // knownSignalIds, not by asking the server for later ones.
        apiService.getSignals(effectiveApiKey).enqueue(object : Callback<SignalsResponse> {
            override fun onResponse(
                call: Call<SignalsResponse>,
                response: Response<SignalsResponse>
            ) {
                if (!isRunning) {
                    Log.d(TAG, "Listener stopped, ignoring signals response, productName: '$productName'")
                    return
                }
                Log.d(TAG, "Signals API response: code=${response.code()}, body=${response.body()}, productName: '$productName'")
                if (response.isSuccessful) {
                    val signalsResponse = response.body()
                    if (signalsResponse?.success == true) {
                        val signals = signalsResponse.signals
                        Log.d(TAG, "Received ${signals.size} signals in polling, productName: '$productName'")
                        for (signal in signals) {
                            Log.d(TAG, "Processing signal: ID=${signal.id}, comment='${signal.comment}', symbol=${signal.symbol}, type=${signal.type}, price=${signal.price}, tp=${signal.tp}, sl=${signal.sl}, lots=${signal.lots}, productName: '$productName'")
                            // The known check and the tracking update happen under one lock, so
                            // two overlapping responses cannot both deliver the same ID.
                            synchronized(this@SignalListener) {
                                // Signals rejected by the filters or by validation are not
                                // tracked. They are checked again on every poll, and one can be
                                // delivered later if the product name or symbol selection changes.
                                if (!isKnownSignal(signal.id) && isSignalAllowed(signal)) {
                                    if (isValidSignal(signal)) {
                                        val adjustedSignal = adjustLotSize(signal)
                                        // The ID is recorded before the callback runs. onNewSignal
                                        // is called while the lock is still held.
                                        updateSignalTracking(signal.id)
                                        Log.d(TAG, "Accepted signal: ID=${signal.id}, Symbol=${adjustedSignal.symbol}, Type=${adjustedSignal.type}, Price=${adjustedSignal.price}, TP=${adjustedSignal.tp}, SL=${adjustedSignal.sl}, Lots=${adjustedSignal.lots}, Comment='${adjustedSignal.comment}', productName: '$productName'")
                                        callback.onNewSignal(adjustedSignal)
                                    } else {
                                        Log.w(TAG, "Invalid signal ignored: ID=${signal.id}, Symbol=${signal.symbol}, Type=${signal.type}, Price=${signal.price}, TP=${signal.tp}, SL=${signal.sl}, Lots=${signal.lots}, productName: '$productName'")
                                    }
                                }
                            }
                        }
                        // The counter resets only after the whole batch is handled, even if no
                        // signal was accepted.
                        consecutiveFailures = 0
                    } else {
                        val errorMsg = "API Error: Failed to get signals, response=${signalsResponse ?: "null"}"
                        Log.e(TAG, "$errorMsg, productName: '$productName'")
                        handleError(errorMsg)
                    }
                } else {
                    val errorMsg = "API Error: ${response.code()} - ${response.message()}"
                    Log.e(TAG, "$errorMsg, productName: '$productName'")
                    if (response.code() == 401) {
                        Log.e(TAG, "Authentication error! API Key: ${effectiveApiKey.take(5)}***, URL: ${call.request().url}, productName: '$productName'")
                    }
                    handleError(errorMsg)
                }
            }

            override fun onFailure(call: Call<SignalsResponse>, t: Throwable) {
                if (!isRunning) {
                    Log.d(TAG, "Listener stopped, ignoring signals failure, productName: '$productName'")
                    return
                }
                val errorMsg = "Network Error: ${t.message}"
                Log.e(TAG, "$errorMsg, productName: '$productName'", t)
                handleError(errorMsg)
            }
        })
    }

    /**
     * Validates if a signal has all required fields
     */
    private fun isValidSignal(signal: Signal): Boolean {
        // Price and lots must be strictly positive, while tp and sl may be zero. Empty symbol or
        // type strings are rejected.
        val isValid = signal.symbol.isNotEmpty() &&
                      signal.type.isNotEmpty() &&
                      signal.price > 0 &&
                      signal.tp >= 0 &&
                      signal.sl >= 0 &&
                      signal.lots > 0
        // Logs the decision with every checked field, so a rejected signal can be traced from the
        // log.
        Log.d(TAG, "Validating signal ID=${signal.id}: isValid=$isValid, symbol=${signal.symbol}, type=${signal.type}, price=${signal.price}, tp=${signal.tp}, sl=${signal.sl}, lots=${signal.lots}, productName: '$productName'")
        return isValid
    }

    /**
     * Handles errors with a maximum number of consecutive failures
     */
    private fun handleError(errorMsg: String) {
        // A successful response or stopListening resets this counter.
        consecutiveFailures++
        Log.w(TAG, "Error occurred: $errorMsg, consecutive failures: $consecutiveFailures, productName: '$productName'")
        // For example, errors one to four reach onError unchanged. The fifth is wrapped as a
        // critical error, and the listener stops.
        if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
            Log.e(TAG, "Max consecutive failures ($MAX_CONSECUTIVE_FAILURES) reached, stopping listener, productName: '$productName'")
            callback.onError("Critical error: Too many consecutive failures ($errorMsg)")
            stopListening()
        } else {
            callback.onError(errorMsg)
        }
    }
}
