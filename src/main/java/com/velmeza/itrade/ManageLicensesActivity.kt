/*
 * Shows the stored license keys, adds a new key after checking it on a background thread, and lets
 * the user activate or remove a key. Every change goes through LicenseValidator, and then
 * loadLicenses rebuilds the list from the validator and switches between the empty text and the
 * header. When the screen is opened with FROM_SPLASH set, it acts as a gate: once a license is
 * active and the validator reports it valid, navigateToNextScreen moves on to CredentialsActivity
 * or MainActivity. Leaving that screen without a valid license asks before closing the app.
 * RESULT_OK is set after each add, activation or removal.
 */
package com.velmeza.itrade

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.velmeza.itrade.utils.CredentialsManager
import com.velmeza.itrade.utils.LicenseValidator

class ManageLicensesActivity : AppCompatActivity() {
    private lateinit var licenseValidator: LicenseValidator
    private lateinit var credentialsManager: CredentialsManager
    private lateinit var licenseKeyInput: TextInputEditText
    private lateinit var addLicenseButton: MaterialButton
    private lateinit var licensesRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateText: TextView
    private lateinit var licensesHeader: TextView
    private lateinit var adapter: LicensesAdapter
    /**
     * Read once in onCreate. It controls the hidden Up button, the automatic forwarding in
     * loadLicenses and in the add and activate paths, and the exit confirmation in both Up and
     * back handling.
     */
    private var isFromSplash = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_licenses)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Manage Licenses"

        licenseValidator = LicenseValidator(this)
        credentialsManager = CredentialsManager(this)

        licenseKeyInput = findViewById(R.id.license_key_input)
        addLicenseButton = findViewById(R.id.add_license_button)
        licensesRecyclerView = findViewById(R.id.licenses_recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        emptyStateText = findViewById(R.id.empty_state_text)
        licensesHeader = findViewById(R.id.licenses_header)

        // Intent'ten splash ekranından gelinip gelinmediği bilgisini al
        isFromSplash = intent.getBooleanExtra("FROM_SPLASH", false)

        if (isFromSplash) {
            // Splash ekranından gelindiğinde geri butonunu gizle
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }

        // Order matters: loadLicenses submits to the lateinit adapter, so calling it first would
        // throw. When the screen comes from splash and a license is already active, this call can
        // leave the screen during onCreate.
        setupRecyclerView()
        loadLicenses()

        addLicenseButton.setOnClickListener {
            // Trimming makes a whitespace-only entry count as empty, so it shows the toast and
            // starts no validation.
            val licenseKey = licenseKeyInput.text.toString().trim()
            if (licenseKey.isNotEmpty()) {
                validateAndAddLicense(licenseKey)
            } else {
                Toast.makeText(this, "Please enter a license key", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupRecyclerView() {
        adapter = LicensesAdapter(
            onActivateClick = { license ->
                licenseValidator.setActiveLicense(license.licenseKey)
                loadLicenses() // Aktif lisans güncellendi, listeyi yenile
                Toast.makeText(this, "Activated license for ${license.productName}", Toast.LENGTH_SHORT).show()

                // Kullanıcı bir lisansı aktif etti, sonucu OK olarak bildir
                setResult(RESULT_OK)

                // Splash ekranından geliyorsa, kimlik bilgisi kontrolüne yönlendir
                if (isFromSplash) {
                    // The loadLicenses call above may already have forwarded. In that case
                    // isFinishing is true and this second call returns without starting another
                    // screen.
                    navigateToNextScreen()
                }
            },
            onDeleteClick = { license ->
                AlertDialog.Builder(this)
                    .setTitle("Remove License")
                    .setMessage("Are you sure you want to remove this license for ${license.productName}?")
                    .setPositiveButton("Remove") { _, _ ->
                        licenseValidator.removeLicense(license.licenseKey)
                        // No navigation is triggered directly here, but from splash loadLicenses
                        // still forwards if some other key is reported active.
                        loadLicenses() // Lisans silindi, listeyi yenile
                        Toast.makeText(this, "License removed", Toast.LENGTH_SHORT).show()

                        // Lisanslar değişti, sonucu OK olarak bildir
                        setResult(RESULT_OK)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        )

        licensesRecyclerView.layoutManager = LinearLayoutManager(this)
        licensesRecyclerView.adapter = adapter
    }

    private fun loadLicenses() {
        val licenses = getLicenses()
        // The list is rebuilt from the validator on every call rather than patched, so activation
        // and removal both show up through this one path.
        adapter.submitList(licenses)

        // Show empty state if needed
        if (licenses.isEmpty()) {
            // Example: zero stored keys shows the empty text and hides the header, and one or more
            // keys does the reverse.
            emptyStateText.visibility = View.VISIBLE
            licensesHeader.visibility = View.GONE
        } else {
            emptyStateText.visibility = View.GONE
            licensesHeader.visibility = View.VISIBLE
        }

        // Splash ekranından geliyorsa ve en az bir aktif lisans varsa, bir sonraki ekrana geçiş yap
        if (isFromSplash) {
            // An active row alone is not enough to leave the screen, because navigateToNextScreen
            // also requires isLicenseValid to be true.
            val hasActiveLicense = licenses.any { it.isActive }
            if (hasActiveLicense) {
                navigateToNextScreen()
            }
        }
    }

    private fun validateAndAddLicense(licenseKey: String) {
        // Disabling the button before the thread starts keeps a second tap from starting a
        // parallel validation. Both the button and the progress bar are restored at the end
        // whether the key passed or failed.
        addLicenseButton.isEnabled = false
        progressBar.visibility = View.VISIBLE

        // Perform validation in background
        Thread {
            // This runs off the main thread. All view and toast work is kept inside runOnUiThread
            // below.
            val isValid = licenseValidator.validateLicense(licenseKey)

            runOnUiThread {
                if (isValid) {
                    // Set the validated license as active
                    licenseValidator.setActiveLicense(licenseKey)
                    // setActiveLicense runs first so the new key is listed as active. From splash
                    // this refresh may already forward, and the call further down then returns on
                    // isFinishing.
                    loadLicenses()
                    licenseKeyInput.text?.clear()
                    Toast.makeText(this, "License added successfully", Toast.LENGTH_SHORT).show()

                    // Lisans eklendi, sonucu OK olarak bildir
                    setResult(RESULT_OK)

                    // Splash ekranından geliyorsa, doğrudan bir sonraki ekrana geç
                    if (isFromSplash) {
                        navigateToNextScreen()
                    }
                } else {
                    Toast.makeText(this, "Invalid license key", Toast.LENGTH_SHORT).show()
                }

                // Reached in both the valid and invalid branches, so the form is usable again
                // after every attempt.
                addLicenseButton.isEnabled = true
                progressBar.visibility = View.GONE
            }
        }.start()
    }

    private fun navigateToNextScreen() {
        // Once only (loadLicenses may already have gone on), and only with a licence that is valid.
        if (isFinishing || !licenseValidator.isLicenseValid()) return
        // Kimlik bilgilerini kontrol et
        val hasCredentials = credentialsManager.hasCredentials()

        // Without stored credentials, CredentialsActivity is pushed normally. With credentials,
        // MainActivity starts with NEW_TASK and CLEAR_TASK, which empties the task so back cannot
        // return to this screen or to the splash screen.
        val intent = if (!hasCredentials) {
            Intent(this, CredentialsActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }

        startActivity(intent)
        // Runs for both targets, so this screen never stays under the next one.
        finish()
    }

    /**
     * For each stored key, a row uses that key's own details map. When no details exist, it falls
     * back to the validator's current product name and expiry date. A row is active only if its
     * key equals the active key: with keys A and B and B active, only B's row has isActive set.
     */
    private fun getLicenses(): List<LicenseInfo> {
        val licenses = mutableListOf<LicenseInfo>()
        val allKeys = licenseValidator.getAllLicenses()
        val activeLicenseKey = licenseValidator.getActiveLicenseKey()

        for (key in allKeys) {
            val details = licenseValidator.getLicenseDetails(key)
            if (details != null) {
                // The casts expect the map to hold a String under productName and a Long under
                // expiryDate.
                val product = details["productName"] as String
                val exp = details["expiryDate"] as Long
                licenses.add(LicenseInfo(key, product, exp, key == activeLicenseKey))
            } else {
                // Fall back to current values
                val product = licenseValidator.getProductName()
                val exp = licenseValidator.getLicenseExpiryDate()
                licenses.add(LicenseInfo(key, product, exp, key == activeLicenseKey))
            }
        }

        return licenses
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up is normally hidden when coming from splash, but this branch still guards against
            // leaving without a valid license. Exit calls finishAffinity, and Stay just closes the
            // dialog.
            if (isFromSplash) {
                // Geri butonuna basıldığında, kullanıcıyı bilgilendirelim
                if (!licenseValidator.isLicenseValid()) {
                    AlertDialog.Builder(this)
                        .setTitle("Exit Without License")
                        .setMessage("A valid license is required to use this app. Exit anyway?")
                        .setPositiveButton("Exit") { _, _ ->
                            finishAffinity()
                        }
                        .setNegativeButton("Stay", null)
                        .show()
                    return true
                }
            }
            // Reached when the screen is not from splash or the license is valid. The caller
            // receives whatever result was last set.
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Uses the same rule and dialog as the Up handler. Otherwise the default back behavior
        // finishes the screen.
        if (isFromSplash && !licenseValidator.isLicenseValid()) {
            AlertDialog.Builder(this)
                .setTitle("Exit Without License")
                .setMessage("A valid license is required to use this app. Exit anyway?")
                .setPositiveButton("Exit") { _, _ ->
                    finishAffinity()
                }
                .setNegativeButton("Stay", null)
                .show()
        } else {
            super.onBackPressed()
        }
    }
}
