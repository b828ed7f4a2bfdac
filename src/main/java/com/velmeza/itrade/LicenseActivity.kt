/*
 * Gates entry to the app behind a license key. On creation it asks LicenseValidator whether a
 * stored license is valid. If so, it shows that license's details with a continue button;
 * otherwise it waits for the user to enter a key. Entered keys are checked on a single background
 * thread, and the result is applied on the UI thread, where a valid key is saved and the screen
 * switches to the same details-and-continue state. Back finishes normally only when a license is
 * valid; otherwise it asks first. The executor is shut down in onDestroy.
 */
package com.velmeza.itrade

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

import com.velmeza.itrade.utils.LicenseValidator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LicenseActivity : AppCompatActivity() {
    private lateinit var licenseValidator: LicenseValidator
    private lateinit var licenseKeyInput: EditText
    private lateinit var activateButton: Button
    private lateinit var statusTextView: TextView
    private lateinit var infoTextView: TextView
    private lateinit var progressBar: ProgressBar
    private val TAG = "LicenseActivity"
    /**
     * Single worker thread, so validation jobs run one at a time in submission order; it is the
     * only thread that calls validateLicense.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Reads BuildConfig.DEBUG through reflection
    private val isDebugBuild: Boolean = try {
        // Class.forName loads the generated BuildConfig by its fully qualified name; if the class
        // is absent it throws ClassNotFoundException, which the catch below handles.
        val buildConfigClass = Class.forName("com.velmeza.itrade.BuildConfig")
        val debugField = buildConfigClass.getField("DEBUG")
        // DEBUG is a static field, so null is passed as the receiver; getField finds only public
        // fields.
        debugField.getBoolean(null)
    } catch (e: Exception) {
        // If BuildConfig isn't accessible, default to false for safety
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        // Created before anything else because both branches below, showLicenseInfo and
        // onBackPressed all query it.
        licenseValidator = LicenseValidator(this)

        // Initialize views
        licenseKeyInput = findViewById(R.id.license_key_input)
        activateButton = findViewById(R.id.activate_button)
        statusTextView = findViewById(R.id.status_text)
        infoTextView = findViewById(R.id.info_text)
        progressBar = findViewById(R.id.progress_bar)
        // The progress bar starts hidden and is shown only while a validation job is pending.
        progressBar.visibility = View.GONE

        // Setup help text with clickable link
        setupInfoText()

        // Check if we already have a valid license
        if (licenseValidator.isLicenseValid()) {
            // In this branch showLicenseInfo hides the key input and the activate button, so the
            // activate button gets no click listener here.
            showLicenseInfo()
            setupContinueButton()
        } else {
            // Set up activate button
            activateButton.setOnClickListener {
                validateAndActivateLicense()
            }
        }
    }

    /**
     * Makes the help text clickable from the first occurrence of the contact_support string to the
     * end of the text, so that phrase is expected to close license_help_text; tapping it opens the
     * get-license dialog.
     */
    private fun setupInfoText() {
        val infoText = getString(R.string.license_help_text)
        val spannableString = SpannableString(infoText)

        // Make "Contact support" clickable (last part of the text)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                showLicenseInfoDialog()
            }
        }

        val supportPhrase = getString(R.string.contact_support)
        val start = infoText.indexOf(supportPhrase)
        val end = infoText.length

        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        infoTextView.text = spannableString
        // LinkMovementMethod lets the TextView pass touches to the ClickableSpan; without it the
        // span is drawn but never fires.
        infoTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showLicenseInfoDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.get_license_title))
            .setMessage(getString(R.string.get_license_message))
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Reads and trims the key and rejects blank input with a toast. It then disables the button
     * and shows progress before handing the check to the executor. Every outcome hides the
     * progress bar again. Only the failure paths re-enable the button, because on success
     * showLicenseInfo hides it.
     */
    private fun validateAndActivateLicense() {
        val licenseKey = licenseKeyInput.text.toString().trim()

        if (licenseKey.isEmpty()) {
            Toast.makeText(this, R.string.enter_license, Toast.LENGTH_SHORT).show()
            return
        }

        // Show loading state
        activateButton.isEnabled = false
        // Disabling the button first keeps a second tap from queuing another validation while one
        // is pending.
        progressBar.visibility = View.VISIBLE
        statusTextView.text = getString(R.string.validating_license)

        // Validate on background thread
        executor.execute {
            try {
                // Runs off the main thread; any exception from it goes to the catch below, so the
                // UI does not stay in the loading state.
                val isValid = licenseValidator.validateLicense(licenseKey)

                // Update UI on main thread
                runOnUiThread {
                    if (isValid) {
                        // Save the valid license
                        licenseValidator.saveLicense(licenseKey)
                        Toast.makeText(this, R.string.license_activated, Toast.LENGTH_SHORT).show()
                        statusTextView.text = getString(R.string.license_activated_success)

                        // Hide progress bar
                        progressBar.visibility = View.GONE

                        // Show license info
                        showLicenseInfo()
                        setupContinueButton()
                    } else {
                        statusTextView.text = getString(R.string.license_invalid)
                        Toast.makeText(this, R.string.license_invalid, Toast.LENGTH_SHORT).show()
                        activateButton.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error validating license", e)
                runOnUiThread {
                    // The exception message fills the argument of the license_validation_error
                    // format string.
                    statusTextView.text = getString(R.string.license_validation_error, e.message)
                    activateButton.isEnabled = true
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Replaces the input UI with a summary built from values stored in the validator. A missing
     * key shows as Unknown. An expiry of 0 or less shows as no expiration date; any other value is
     * read as epoch milliseconds and formatted with the full month name in the default locale.
     */
    private fun showLicenseInfo() {
        // Hide input fields
        licenseKeyInput.visibility = View.GONE
        activateButton.visibility = View.GONE

        // Show license details
        val licenseKey = licenseValidator.getLicenseKey() ?: "Unknown"
        val expiryDate = licenseValidator.getLicenseExpiryDate()
        val productName = licenseValidator.getProductName()

        val expiryText = if (expiryDate > 0) {
            val dateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
            getString(R.string.valid_until, dateFormat.format(Date(expiryDate)))
        } else {
            getString(R.string.no_expiration_date)
        }

        // Create a masked license key for display
        val maskedKey = if (licenseKey.length > 8) {
            val prefix = licenseKey.substring(0, 4)
            val suffix = licenseKey.substring(licenseKey.length - 4)
            "$prefix-****-$suffix"
        } else {
            licenseKey
        }

        statusTextView.text = getString(R.string.license_info_format, productName, maskedKey, expiryText)
    }

    private fun setupContinueButton() {
        // The button is looked up here, not in onCreate, and becomes visible only once a valid
        // license is present.
        val continueButton = findViewById<Button>(R.id.continue_button)
        continueButton.visibility = View.VISIBLE
        continueButton.text = getString(R.string.continue_to_app)

        continueButton.setOnClickListener {
            navigateToNextScreen()
        }
    }

    private fun navigateToNextScreen() {
        // Navigate to MainActivity
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return to license entry.
        finish()
    }

    override fun onBackPressed() {
        // Confirm before exiting the app if no valid license
        if (licenseValidator.isLicenseValid()) {
            super.onBackPressed()
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.exit_app_title))
                .setMessage(getString(R.string.exit_app_message))
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    finishAffinity()
                }
                .setNegativeButton(getString(R.string.no), null)
                .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets an already submitted validation finish but accepts no new tasks.
        executor.shutdown()
    }
}
