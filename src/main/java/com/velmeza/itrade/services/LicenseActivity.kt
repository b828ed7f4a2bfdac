/*
 * Gates entry to MainActivity behind a license key. On creation it asks LicenseValidator whether a
 * stored license is valid, and then either shows the masked license details with a continue button
 * or wires the activate button to validation. Validation runs on one background thread and posts
 * its result to the UI thread, where a valid key is saved and the screen switches to that same
 * details-and-continue state. The help text links to an explanatory dialog, and pressing back
 * while unlicensed asks before closing the app's activities.
 */
package com.velmeza.itrade.services

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velmeza.itrade.MainActivity
import com.velmeza.itrade.R
import com.velmeza.itrade.utils.LicenseValidator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Activity to enter and validate license keys.
 */
class LicenseActivity : AppCompatActivity() {

    /**
     * Tag for the error log written when validation throws.
     */
    private val TAG = "LicenseActivity"

    private lateinit var licenseValidator: LicenseValidator
    private lateinit var licenseKeyInput: EditText
    private lateinit var activateButton: Button
    private lateinit var statusTextView: TextView
    private lateinit var infoTextView: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * A single worker thread, so validation tasks run one at a time in submission order; it is
     * shut down in onDestroy, after which new tasks are rejected.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        // Created before the validity check below, which depends on it.
        licenseValidator = LicenseValidator(this)

        // Initialize views
        licenseKeyInput = findViewById(R.id.license_key_input)
        activateButton = findViewById(R.id.activate_button)
        statusTextView = findViewById(R.id.status_text)
        infoTextView = findViewById(R.id.info_text)
        progressBar = findViewById(R.id.progress_bar)

        // Hide progress initially
        progressBar.visibility = View.GONE


        // Set up the info text with a clickable link
        setupInfoText()

        // If a valid license exists, show info and continue button
        if (licenseValidator.isLicenseValid()) {
            // On this path the activate button never gets a listener; showLicenseInfo also hides
            // it together with the key input.
            showLicenseInfo()
            setupContinueButton()
        } else {
            // Setup the activate button
            activateButton.setOnClickListener {
                validateAndActivateLicense()
            }
        }
    }

    /**
     * Set up the info text with a clickable link that opens a dialog explaining
     * how to get a license.
     */
    private fun setupInfoText() {
        val helpText = getString(R.string.license_help_text)
        val spannableString = SpannableString(helpText)

        // Make the "contact support" part clickable
        val startIndex = helpText.indexOf(getString(R.string.contact_support))
        // The span runs from the first occurrence of the contact-support phrase to the end of the
        // help text, so anything after the phrase is clickable too; the phrase must appear in the
        // text, or indexOf yields -1.
        val endIndex = helpText.length

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                showLicenseInfoDialog()
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        infoTextView.text = spannableString
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        infoTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Show a dialog with information about how to get a license.
     */
    private fun showLicenseInfoDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.get_license_title))
            .setMessage(getString(R.string.get_license_message))
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun validateAndActivateLicense() {
        // Trimming makes whitespace-only input count as empty, which shows a toast and starts no
        // validation.
        val licenseKey = licenseKeyInput.text.toString().trim()

        if (licenseKey.isEmpty()) {
            Toast.makeText(this, R.string.enter_license, Toast.LENGTH_SHORT).show()
            return
        }

        // Show progress
        activateButton.isEnabled = false
        progressBar.visibility = View.VISIBLE
        statusTextView.text = getString(R.string.validating_license)

        executor.execute {
            try {
                val isValid = licenseValidator.validateLicense(licenseKey)

                // Views may only be touched on the main thread, so the result is handed back
                // through runOnUiThread.
                runOnUiThread {
                    if (isValid) {
                        // Save the license
                        licenseValidator.saveLicense(licenseKey)

                        // Show success message
                        Toast.makeText(this, R.string.license_activated, Toast.LENGTH_SHORT).show()
                        statusTextView.text = getString(R.string.license_activated_success)
                        progressBar.visibility = View.GONE

                        // Show license info and continue button
                        showLicenseInfo()
                        setupContinueButton()
                    } else {
                        // Show error message
                        statusTextView.text = getString(R.string.license_invalid)
                        Toast.makeText(this, R.string.license_invalid, Toast.LENGTH_SHORT).show()
                        // A rejected key re-enables the button so the user can edit the key and
                        // retry.
                        activateButton.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // Any exception from the validator lands here instead of crashing the worker, and
                // the UI is restored like a rejection.
                Log.e(TAG, "Error validating license", e)
                runOnUiThread {
                    // Show error message
                    statusTextView.text = getString(R.string.license_validation_error, e.message)
                    activateButton.isEnabled = true
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    private fun showLicenseInfo() {
        // Hide input field and activate button
        licenseKeyInput.visibility = View.GONE
        activateButton.visibility = View.GONE

        // Get license information from validator
        val licenseKey = licenseValidator.getLicenseKey() ?: "Unknown"
        val expiryDate = licenseValidator.getLicenseExpiryDate()
        val productName = licenseValidator.getProductName()

        // Format expiration date
        val expiryText = if (expiryDate > 0) {
            val dateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
            getString(R.string.valid_until, dateFormat.format(Date(expiryDate)))
        } else {
            getString(R.string.no_expiration_date)
        }

        // Format license key for privacy (show only first and last 4 characters)
        val maskedKey = if (licenseKey.length > 8) {
            val prefix = licenseKey.substring(0, 4)
            val suffix = licenseKey.substring(licenseKey.length - 4)
            "$prefix-****-$suffix"
        } else {
            licenseKey
        }

        // Update status text
        statusTextView.text = getString(
            R.string.license_info_format,
            productName,
            maskedKey,
            expiryText
        )
    }

    private fun setupContinueButton() {
        // The continue button is looked up here rather than in onCreate, so it stays in its layout
        // state until a license is valid.
        val continueButton = findViewById<Button>(R.id.continue_button)
        continueButton.visibility = View.VISIBLE
        continueButton.text = getString(R.string.continue_to_app)

        continueButton.setOnClickListener {
            // Navigate to main screen
            navigateToNextScreen()
        }
    }

    private fun navigateToNextScreen() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so back from MainActivity does not
        // return here.
        finish()
    }

    override fun onBackPressed() {
        // If license is valid, allow going back
        if (licenseValidator.isLicenseValid()) {
            super.onBackPressed()
        } else {
            // Otherwise, show a confirmation dialog
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.exit_app_title))
                .setMessage(getString(R.string.exit_app_message))
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    finishAffinity() // Close all activities
                }
                .setNegativeButton(getString(R.string.no), null)
                .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets a validation already running finish but accepts no new tasks.
        executor.shutdown()
    }
}
