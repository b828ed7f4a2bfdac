/*
 * Holds one tradable symbol: Gson maps the name, description and lot limits from JSON keys, while
 * selection, lot size and trade count are mutable local fields.
 */
package com.velmeza.itrade.models

import com.google.gson.annotations.SerializedName

data class Symbol(
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("min_lot")
    val minLot: Double = 0.01,
    @SerializedName("max_lot")
    val maxLot: Double = 100.0,
    var isSelected: Boolean = true,
    var lotSize: Double = 0.01,
    var trades: Int = 1 // Contagem de trades por símbolo
)
