/*
 * Keeps the symbol-selection settings in a private SharedPreferences file, one key per setting.
 * The all-symbols flag is a plain boolean, and the selected set, lot sizes and trade counts are
 * stored as Gson JSON strings. Every getter re-reads and re-parses its key on each call, with no
 * cache, so helpers such as getLotSizeForSymbol and isSymbolSelected always see the latest saved
 * values. Writes go through apply, so a save is visible to the getters at once while the disk
 * write happens in the background. saveSymbolPreferences and getSymbolPreferences write and
 * rebuild all persisted fields together.
 */
package com.velmeza.itrade.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velmeza.itrade.api.models.Signal
import com.velmeza.itrade.models.Symbol
import com.velmeza.itrade.models.SymbolPreferences

/**
 * Manages symbol selection, filtering, and persistence
 */
class SymbolsManager(private val context: Context) {
    /**
     * The key constants name entries already written to the preferences file, so renaming one
     * leaves earlier saved values unreachable.
     */
    private val TAG = "SymbolsManager"
    private val PREFS_NAME = "symbol_preferences"
    private val USE_ALL_SYMBOLS_KEY = "use_all_symbols"
    private val SELECTED_SYMBOLS_KEY = "selected_symbols"
    private val SYMBOL_LOT_SIZES_KEY = "symbol_lot_sizes"
    private val SYMBOL_TRADES_KEY = "symbol_trades"

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveUseAllSymbols(useAll: Boolean) {
        Log.d(TAG, "Saving useAllSymbols: $useAll")
        sharedPreferences.edit().putBoolean(USE_ALL_SYMBOLS_KEY, useAll).apply()
    }

    fun getUseAllSymbols(): Boolean {
        // Defaults to true when the flag was never saved or after clearPreferences, so a fresh
        // state treats every symbol as selected.
        val use = sharedPreferences.getBoolean(USE_ALL_SYMBOLS_KEY, true)
        Log.d(TAG, "Retrieved useAllSymbols: $use")
        return use
    }

    fun saveSelectedSymbols(symbols: Set<String>) {
        Log.d(TAG, "Saving ${symbols.size} selected symbols")
        // Stored as a JSON array string, for example ["EURUSD","XAUUSD"].
        val json = gson.toJson(symbols)
        sharedPreferences.edit().putString(SELECTED_SYMBOLS_KEY, json).apply()
    }

    fun getSelectedSymbols(): Set<String> {
        val json = sharedPreferences.getString(SELECTED_SYMBOLS_KEY, null)
        // A missing or empty entry returns an empty set without invoking Gson.
        if (json.isNullOrEmpty()) {
            return emptySet()
        }
        val symbols: Set<String> = try {
            val type = object : TypeToken<Set<String>>() {}.type
            // Gson yields null for the JSON text null, and the !! turns that into an exception
            // caught below, so null and malformed content both end as an empty set with an error
            // log.
            gson.fromJson<Set<String>>(json, type)!!
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing selected symbols: ${e.message}")
            emptySet()
        }
        Log.d(TAG, "Retrieved ${symbols.size} selected symbols")
        return symbols
    }

    fun saveSymbolLotSizes(lotSizes: Map<String, Double>) {
        Log.d(TAG, "Saving lot sizes for ${lotSizes.size} symbols")
        // Stored as a JSON object, for example {"EURUSD":0.1}.
        val json = gson.toJson(lotSizes)
        sharedPreferences.edit().putString(SYMBOL_LOT_SIZES_KEY, json).apply()
    }

    fun getSymbolLotSizes(): Map<String, Double> {
        val json = sharedPreferences.getString(SYMBOL_LOT_SIZES_KEY, null)
        if (json.isNullOrEmpty()) {
            return emptyMap()
        }
        val lotSizes: Map<String, Double> = try {
            val type = object : TypeToken<Map<String, Double>>() {}.type
            // Same fallback as the selected set: unparsable or null JSON gives an empty map.
            gson.fromJson<Map<String, Double>>(json, type)!!
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing symbol lot sizes: ${e.message}")
            emptyMap()
        }
        Log.d(TAG, "Retrieved lot sizes for ${lotSizes.size} symbols")
        return lotSizes
    }

    fun saveSymbolTrades(trades: Map<String, Int>) {
        Log.d(TAG, "Saving trades for ${trades.size} symbols")
        val json = gson.toJson(trades)
        sharedPreferences.edit().putString(SYMBOL_TRADES_KEY, json).apply()
    }

    fun getSymbolTrades(): Map<String, Int> {
        val json = sharedPreferences.getString(SYMBOL_TRADES_KEY, null)
        if (json.isNullOrEmpty()) {
            return emptyMap()
        }
        val trades: Map<String, Int> = try {
            val type = object : TypeToken<Map<String, Int>>() {}.type
            // Same fallback as the other getters: unparsable or null JSON gives an empty map.
            gson.fromJson<Map<String, Int>>(json, type)!!
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing symbol trades: ${e.message}")
            emptyMap()
        }
        Log.d(TAG, "Retrieved trades for ${trades.size} symbols")
        return trades
    }

    fun getLotSizeForSymbol(symbol: String, apiSymbol: Symbol? = null, signal: Signal? = null): Double? {
        // With the flag on and an API symbol present, the stored map is bypassed and the lot size
        // comes only from the signal, or null without one; only the presence of apiSymbol is
        // checked.
        if (getUseAllSymbols() && apiSymbol != null) {
            return if (signal != null) {
                Log.d(TAG, "Using signal lotSize: ${signal.lots} for symbol: $symbol")
                signal.lots
            } else {
                Log.d(TAG, "No signal for symbol: $symbol, returning null")
                null
            }
        }
        // Otherwise the whole map is decoded and looked up; with {"EURUSD":0.1} stored, "EURUSD"
        // gives 0.1 and "GBPUSD" gives null.
        val storedLotSize = getSymbolLotSizes()[symbol]
        return if (storedLotSize != null) {
            Log.d(TAG, "Using stored lotSize: $storedLotSize for symbol: $symbol")
            storedLotSize
        } else {
            Log.d(TAG, "No stored lot size for symbol: $symbol, returning null")
            null
        }
    }

    fun getTradesForSymbol(symbol: String, apiSymbol: Symbol? = null, signal: Signal? = null): Int {
        // In all-symbols mode with an API symbol, the trade count is fixed at 1 regardless of
        // stored values.
        if (getUseAllSymbols() && apiSymbol != null) {
            Log.d(TAG, "Using default trades (1) for symbol: $symbol due to useAllSymbols")
            return 1
        }
        // Falls back to 1 when no count is stored, so the result is never null; with {"EURUSD":3},
        // "EURUSD" gives 3 and "GBPUSD" gives 1.
        val storedTrades = getSymbolTrades()[symbol]
        return if (storedTrades != null) {
            Log.d(TAG, "Using stored trades: $storedTrades for symbol: $symbol")
            storedTrades
        } else {
            Log.d(TAG, "No stored trades for symbol: $symbol, returning default (1)")
            1
        }
    }

    fun saveSymbolPreferences(preferences: SymbolPreferences) {
        // Four separate apply calls, so each key is written independently rather than as one edit.
        saveUseAllSymbols(preferences.useAllSymbols)
        saveSelectedSymbols(preferences.selectedSymbols)
        saveSymbolLotSizes(preferences.symbolLotSizes)
        saveSymbolTrades(preferences.symbolTrades)
        Log.d(TAG, "Saved symbol preferences: useAllSymbols=${preferences.useAllSymbols}, " +
                "${preferences.selectedSymbols.size} symbols, " +
                "${preferences.symbolLotSizes.size} symbol-specific lot sizes, " +
                "${preferences.symbolTrades.size} symbol-specific trades")
    }

    fun getSymbolPreferences(): SymbolPreferences {
        // Each field is re-read from storage; the third constructor argument is always 0.0.
        return SymbolPreferences(
            getUseAllSymbols(),
            getSelectedSymbols(),
            0.0,
            getSymbolLotSizes(),
            getSymbolTrades()
        )
    }

    fun isSymbolSelected(symbol: String): Boolean {
        // Returns true for any symbol while the flag is on or unset, otherwise checks membership
        // in the saved set.
        return getUseAllSymbols() || getSelectedSymbols().contains(symbol)
    }

    fun clearPreferences() {
        // Removes every key in this file, so the all-symbols flag reads as true again afterwards.
        sharedPreferences.edit().clear().apply()
        Log.d(TAG, "Cleared all symbol preferences")
    }
}
