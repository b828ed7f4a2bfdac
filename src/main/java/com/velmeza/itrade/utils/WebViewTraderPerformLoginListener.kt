package com.velmeza.itrade.utils

import android.util.Log

/**
 * Class listener pour le résultat de la revérification de connexion (performLogin)
 */
class WebViewTraderPerformLoginListener(private val trader: WebViewTrader) : (Boolean) -> Unit {
    override fun invoke(isStillLoggedIn: Boolean) {
        if (isStillLoggedIn) {
            Log.d(trader.TAG, "Step 6 - Login successful after recheck, proceeding with trade")
            trader.callback?.onLoginSuccess()
            trader.executeTradeAfterLogin()
        } else {
            Log.e(trader.TAG, "Step 6 - Login failed after recheck")
            // The attempt count is only compared here; login() raises it. Once the limit is
            // reached, the failure goes to the callback, if one is set.
            if(trader.loginAttemptCount < trader.MAX_LOGIN_ATTEMPTS) {
                // On retente le login depuis le debut
                trader.login()
            }else {
                trader.callback?.onLoginFailure("Login failed after all attempts")
            }
        }
    }
}
