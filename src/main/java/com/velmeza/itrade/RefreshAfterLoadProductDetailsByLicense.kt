/*
 * After loading by license, refreshes the status popup and account info, and refreshes service
 * status only if SignalListenerService is running.
 */
package com.velmeza.itrade

import com.velmeza.itrade.services.SignalListenerService

fun MainActivity.refreshAfterLoadProductDetailsByLicense() {
    updateStatusPopup()
    updateAccountInfo()
    if (isServiceRunning(SignalListenerService::class.java)) {
        updateServiceStatus()
    }
}
