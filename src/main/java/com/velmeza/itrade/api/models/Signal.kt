/*
 * Holds one trade signal, whose raw type string getTradeType turns into a TradeType.
 */
package com.velmeza.itrade.api.models

data class Signal(
    val id: Long,
    val ticket: Long,
    val symbol: String,
    val type: String,
    val price: Double,
    val tp: Double,
    val sl: Double,
    val lots: Double,
    val comment: String,
    val created_at: String,
    val updated_at: String
) {
    // Utility function to convert string to TradeType enum
    fun getTradeType(): TradeType {
        // Matching ignores case, so "buy" gives BUY; any other text, such as "BUY_LIMIT", falls
        // back to UNKNOWN instead of throwing.
        return when (type.uppercase()) {
            "BUY" -> TradeType.BUY
            "SELL" -> TradeType.SELL
            else -> TradeType.UNKNOWN
        }
    }
}
