package com.velmeza.itrade.utils

import android.util.Log

/**
 * Class listener pour le résultat de la vérification de connexion MT4 (loginMT4)
 */
class WebViewTraderLoginMt4Listener(private val trader: WebViewTrader) : (Boolean) -> Unit {
    override fun invoke(isLoggedInMt4: Boolean) {
        if (isLoggedInMt4) {
            Log.d(trader.TAG, "Step 5 - MT4 login successful, proceeding with trade")
            // The callback is optional; with none set, the trade still runs after a successful
            // login.
            trader.callback?.onLoginSuccess()
            trader.executeTradeAfterLogin()
        } else {
            // Si la connexion MT4 échoue, on retente la connexion
            Log.e(trader.TAG, "Step 5 - MT4 login failed after checking")

            // Si le nombre maximal de tentatives n'est pas atteint, on reprend tout depuis le debut
            if(trader.loginAttemptCount < trader.MAX_LOGIN_ATTEMPTS) {
                // loginAttemptCount is only compared here; login() raises it on each attempt and
                // gives up past MAX_LOGIN_ATTEMPTS.
                trader.isProcessingLogin = false
                trader.login()
            }else{
                trader.callback?.onLoginFailure("MT4 login failed after all attempts")
            }
        }
    }
}
