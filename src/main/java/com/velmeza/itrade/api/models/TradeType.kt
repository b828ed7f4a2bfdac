/*
 * Trade directions, where UNKNOWN stands for any type string other than buy or sell.
 */
package com.velmeza.itrade.api.models

enum class TradeType {
    BUY, SELL, UNKNOWN
}
