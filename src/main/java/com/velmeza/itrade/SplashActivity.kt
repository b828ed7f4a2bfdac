/*
 * Shows a splash layout for two seconds, then opens the first screen whose requirement is not yet
 * met. The checks run in a fixed order: a stored user ID, then an active subscription reported
 * through a LicenseValidator callback, then license validity, then stored credentials. Passing all
 * of them leads to MainActivity. Each branch finishes the splash so that Back does not return to
 * it. The delayed navigation sits on a main-looper Handler, and onDestroy clears it.
 */
package com.velmeza.itrade

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.velmeza.itrade.api.ApiService
import com.velmeza.itrade.utils.CredentialsManager
import com.velmeza.itrade.utils.LicenseValidator

class SplashActivity : AppCompatActivity() {
    private val TAG = "SplashActivity"
    private lateinit var licenseValidator: LicenseValidator
    private lateinit var credentialsManager: CredentialsManager
    private lateinit var apiService: ApiService
    /**
     * Binding the handler to the main looper makes the delayed navigation run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        licenseValidator = LicenseValidator(this)
        credentialsManager = CredentialsManager(this)
        apiService = ApiService.create(this)

        // Navigation runs once, 2000 ms after creation, on the main looper, unless the screen is
        // destroyed first.
        handler.postDelayed({
            navigateToNextScreen()
        }, 2000) // Splash screen delay
    }

    private fun navigateToNextScreen() {
        try {
            // Without a stored user ID, registration comes first and no subscription check is
            // made.
            val userId = credentialsManager.getUserId()
            if (userId == null) {
                Log.d(TAG, "No user ID found, navigating to RegisterActivity")
                startActivity(Intent(this, RegisterActivity::class.java))
                finish()
                return
            }

            // The result is handled inside runOnUiThread, so navigation runs on the main thread
            // whichever thread delivers the callback.
            licenseValidator.isSubscriptionActive { isActive ->
                runOnUiThread {
                    // The callback can arrive after the splash has closed, and starting activities
                    // from a destroyed one is skipped.
                    if (isDestroyed) return@runOnUiThread
                    if (!isActive) {
                        Log.d(TAG, "Subscription inactive, navigating to SubscriptionActivity")
                        startActivity(Intent(this, SubscriptionActivity::class.java).apply {
                            putExtra("userId", userId)
                        })
                        finish()
                    } else if (!licenseValidator.isLicenseValid()) {
                        Log.d(TAG, "License invalid, navigating to ManageLicensesActivity")
                        startActivity(Intent(this, ManageLicensesActivity::class.java).putExtra("FROM_SPLASH", true))
                        finish()
                    } else if (!credentialsManager.hasCredentials()) {
                        Log.d(TAG, "No credentials found, navigating to CredentialsActivity")
                        startActivity(Intent(this, CredentialsActivity::class.java))
                        finish()
                    } else {
                        Log.d(TAG, "All checks passed, navigating to MainActivity")
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception thrown while reading the user ID or starting the subscription check
            // sends the user to registration with FORCE_RETRY set.
            Log.e(TAG, "Error navigating: ${e.message}", e)
            Toast.makeText(this, "Error initializing app. Please register or add a license.", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, RegisterActivity::class.java).apply {
                putExtra("FORCE_RETRY", true)
            })
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback, so a splash closed within the two seconds
        // never navigates.
        handler.removeCallbacksAndMessages(null)
    }
}
