/*
 * Wraps a symbol-list reply read from JSON: a success flag, the symbols and an optional error
 * message.
 */
package com.velmeza.itrade.models

import com.google.gson.annotations.SerializedName

data class SymbolsResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("symbols")
    val symbols: List<Symbol>,
    @SerializedName("error")
    val error: String? = null
)
