/*
 * Accessibility service that, once connected, limits its events to view clicks and window state
 * changes and logs each event it receives, without acting on any of them.
 */
package com.velmeza.itrade

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.util.Log
import android.view.accessibility.AccessibilityEvent

class TradingAccessibilityService : AccessibilityService() {
    private val TAG = "TradingAccessibilityService"

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d(TAG, "Accessibility Service Connected")
        // The existing serviceInfo is changed and assigned back so the system applies the new
        // settings; the 100 ms timeout limits delivery of same-type events to one per 100 ms.
        serviceInfo = serviceInfo.apply {
            eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED or
                    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            notificationTimeout = 100L
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // A null event logs "null" here and skips the detailed line below.
        Log.d(TAG, "Accessibility Event: ${event?.eventType}")
        event?.let {
            Log.d(TAG, "Event Source: ${it.packageName}, Event Type: ${it.eventType}")
        }
    }

    override fun onInterrupt() {
        Log.d(TAG, "Accessibility Service Interrupted")
    }
}
