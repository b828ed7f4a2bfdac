/*
 * Holds one saved trading-account login; savedAt defaults to construction time in epoch
 * milliseconds.
 */
package com.velmeza.itrade.utils

data class TradingCredentials(
    val credentialId: String,
    val platformType: String,
    val server: String,
    val accountId: String,
    val password: String,
    val username: String = "",
    val serverName: String = "",
    val savedAt: Long = System.currentTimeMillis()
)
