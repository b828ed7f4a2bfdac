/*
 * Drives LicenseActivity under Robolectric, with StubHost installed before each test: activating a
 * key the stub server refuses, showing a licence already stored, the support link, and the exit
 * dialog on back. Results are read from the status text, toasts, dialogs, the requests StubHost's
 * backend recorded and what LicenseValidator has stored.
 */
package com.velmeza.itrade

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.LicenseValidator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {
    /**
     * Four dash-separated groups; the masked display keeps the first and the last, so it shows as
     * "GSLC-****-9QX2".
     */
    private val key = "GSLC-4821-ALPHA-9QX2"

    @Before
    fun setUp() = StubHost.install()

    private fun start() = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()

    @Test
    fun aKeyTheServerRefusesShowsInvalidAndStoresNothing() {
        val activity = start()
        val activate = activity.findViewById<Button>(R.id.activate_button)
        activity.findViewById<EditText>(R.id.license_key_input).setText("   ")
        activate.performClick()
        // A blank key is refused locally: the single() below shows that only the second attempt
        // reached the server.
        assertEquals(activity.getString(R.string.enter_license), ShadowToast.getTextOfLatestToast())

        // Surrounding spaces are trimmed before sending, as the licenseKey value in the query
        // shows.
        activity.findViewById<EditText>(R.id.license_key_input).setText(" $key ")
        activate.performClick()
        val status = activity.findViewById<TextView>(R.id.status_text)
        // Validation finishes after the click returns, so the test waits for the status text.
        waitUntil { status.text.toString() == activity.getString(R.string.license_invalid) }

        assertEquals(activity.getString(R.string.license_invalid), status.text.toString())
        // Activate is enabled again after a refusal, so the user can retry.
        assertTrue(activate.isEnabled)
        val query = StubHost.backend.requests.single().query!!
        assertTrue(query, query.contains("endpoint=validate_license") && query.contains("licenseKey=$key"))
        val validator = LicenseValidator(activity)
        assertNull(validator.getActiveLicenseKey())
        assertTrue(validator.getAllLicenses().isEmpty())
    }

    @Test
    fun aStoredLicenceIsShownMaskedAndContinueOpensMain() {
        // Thirty days ahead, so the licence counts as valid and its expiry prints as a date.
        val expiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)
        storeValidatedLicense(RuntimeEnvironment.getApplication(), key, "Gold Scalper", expiry, "GS-API-7F3K2")
        val activity = start()

        // The "MMMM dd, yyyy" pattern in the default locale matches what the status text is
        // expected to show.
        val until = activity.getString(R.string.valid_until, SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(Date(expiry)))
        assertEquals(
            activity.getString(R.string.license_info_format, "Gold Scalper", "GSLC-****-9QX2", until),
            activity.findViewById<TextView>(R.id.status_text).text.toString()
        )
        // With a licence stored, the key input is hidden and Continue is shown instead.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.license_key_input).visibility)
        val continueButton = activity.findViewById<Button>(R.id.continue_button)
        assertEquals(View.VISIBLE, continueButton.visibility)

        continueButton.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theSupportLinkOpensTheHelpDialog() {
        val activity = start()
        val info = activity.findViewById<TextView>(R.id.info_text)
        val text = info.text as Spanned
        // The info text holds exactly one clickable span, and it covers the contact_support
        // string.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(activity.getString(R.string.contact_support), text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())

        // Invoking the span's onClick does what a tap on the link does.
        link.onClick(info)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.get_license_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun backWithoutALicenceAsksToExit() {
        val activity = start()
        @Suppress("DEPRECATION")
        activity.onBackPressed()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.exit_app_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The dialog keeps the activity open until the user confirms.
        assertFalse(activity.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
