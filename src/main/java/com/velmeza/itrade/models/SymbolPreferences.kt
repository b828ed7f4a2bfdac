/*
 * Stores which symbols to use, a default lot size, and per-symbol lot sizes and trade counts.
 */
package com.velmeza.itrade.models

data class SymbolPreferences(
    val useAllSymbols: Boolean,
    val selectedSymbols: Set<String>,
    val defaultLotSize: Double,
    val symbolLotSizes: Map<String, Double>,
    val symbolTrades: Map<String, Int>
)
