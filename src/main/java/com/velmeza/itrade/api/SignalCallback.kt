package com.velmeza.itrade.api

import com.velmeza.itrade.api.models.Signal

/**
 * Receives what SignalListener finds: each accepted signal, and each polling error message.
 */
interface SignalCallback {
    fun onNewSignal(signal: Signal)
    fun onError(message: String)
}
