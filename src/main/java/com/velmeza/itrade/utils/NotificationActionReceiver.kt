/*
 * Handles broadcast actions from notification buttons and from system boot, turning each into a
 * service stop, an activity launch, a toast or a log entry. The companion helpers send explicit
 * broadcasts addressed to this receiver class, which then arrive at onReceive. onReceive
 * dispatches purely on the action string. Actions it does not list are logged on entry and
 * otherwise ignored.
 */
package com.velmeza.itrade.utils

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.velmeza.itrade.MainActivity
import com.velmeza.itrade.services.SignalListenerService

class NotificationActionReceiver : BroadcastReceiver() {
    private val TAG = "NotificationReceiver"

    companion object {
        fun stopService(context: Context) {
            val intent = Intent(context, NotificationActionReceiver::class.java)
            intent.action = "com.velmeza.itrade.STOP_SERVICE"
            context.sendBroadcast(intent)
        }

        fun showDetails(context: Context) {
            val intent = Intent(context, NotificationActionReceiver::class.java)
            intent.action = "com.velmeza.itrade.SHOW_DETAILS"
            context.sendBroadcast(intent)
        }

        /**
         * Returns a fixed true; nothing in this class reads it.
         */
        fun supportsDirectBoot(): Boolean {
            return true
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Received action: ${intent.action}")

        when (intent.action) {
            "com.velmeza.itrade.STOP_SERVICE" -> {
                try {
                    // Stop the service
                    val serviceIntent = Intent(context, SignalListenerService::class.java)
                    // stopService returns false rather than throwing when no matching service is
                    // running, so a repeated tap still reaches the toast.
                    context.stopService(serviceIntent)

                    // Cancel the notification
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Cancels this app's notification posted under id 1001; the id has to match
                    // the one used when it was posted.
                    notificationManager.cancel(1001)

                    Toast.makeText(context, "Signal service stopped", Toast.LENGTH_SHORT).show()
                    Log.d(TAG, "Stopping signal service from notification")
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping service: ${e.message}", e)
                    Toast.makeText(context, "Error stopping service", Toast.LENGTH_SHORT).show()
                }
            }

            "com.velmeza.itrade.PAUSE_SERVICE" -> {
                // Only shows a toast; no service state changes here.
                Toast.makeText(context, "Service paused (feature coming soon)", Toast.LENGTH_SHORT).show()
            }

            "com.velmeza.itrade.SHOW_DETAILS" -> {
                // Open the main activity
                try {
                    val activityIntent = Intent(context, MainActivity::class.java)
                    activityIntent.action = "com.velmeza.itrade.SHOW_DETAILS"
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context; CLEAR_TOP reuses an existing MainActivity in the task by finishing
                    // the activities above it.
                    activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(activityIntent)
                    Log.d(TAG, "Opening main activity from notification")
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening main activity: ${e.message}", e)
                }
            }

            "com.velmeza.itrade.SIGNAL_UPDATE" -> {
                // Log the received signal update
                val info = intent.getStringExtra("signal_info")
                // A missing extra leaves info null, which is logged as the text null.
                Log.d(TAG, "Signal update received: $info")
            }

            "android.intent.action.BOOT_COMPLETED" -> {
                // Auto-start on boot if configured
                val sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                // The flag defaults to false, so auto-start stays off until true is stored under
                // this key in app_prefs.
                val autoStart = sharedPreferences.getBoolean("auto_start_on_boot", false)

                if (autoStart) {
                    Log.d(TAG, "Auto starting service after boot")
                    // Boot starts MainActivity with the auto_start extra rather than the service
                    // itself; acting on that flag is left to the activity.
                    val startIntent = Intent(context, MainActivity::class.java)
                    startIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startIntent.putExtra("auto_start", true)
                    context.startActivity(startIntent)
                }
            }
        }
    }
}
