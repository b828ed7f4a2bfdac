/*
 * Callbacks reporting login and trade outcomes, each failure carrying a message.
 */
package com.velmeza.itrade.utils

interface WebViewTraderCallback {
    fun onLoginSuccess()
    /**
     * The listeners call this once retries reach the attempt limit.
     */
    fun onLoginFailure(errorMessage: String)
    fun onTradeSuccess(message: String)
    fun onTradeFailure(errorMessage: String)
}
