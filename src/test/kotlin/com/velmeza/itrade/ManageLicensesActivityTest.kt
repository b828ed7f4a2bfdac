/*
 * Tests ManageLicensesActivity and its LicensesAdapter. It covers listing stored licences with
 * masked keys, status and expiry, switching the active licence, deleting after confirmation,
 * refusing keys the stub server rejects, and leaving the screen when opened from the splash. Rows
 * are found by laying out the RecyclerView at a fixed size and matching the product name, so a row
 * must be fetched again after any change. Stored state is checked through a fresh
 * LicenseValidator, which sees what the activity wrote.
 */
package com.velmeza.itrade

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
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
class ManageLicensesActivityTest {
    private val gold = "GSLC-4821-ALPHA-9QX2"
    private val forex = "FTLC-1937-BRAVO-5ZK8"
    private val app get() = RuntimeEnvironment.getApplication()
    private val day = TimeUnit.DAYS.toMillis(1)

    @Before
    fun setUp() = StubHost.install()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null intent lets Robolectric build its default launch intent.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(ManageLicensesActivity::class.java, intent).setup().get()

    private fun ManageLicensesActivity.row(product: String): View {
        val list = findViewById<RecyclerView>(R.id.licenses_recycler_view)
        // The RecyclerView creates no child rows until it is measured and laid out; doing this on
        // every call also rebinds rows after the data changes.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        // Only attached children are searched, and single() fails if a product appears in no row
        // or in more than one.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.product_name).text.toString() == product }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listsTheLicencesThenActivatesAndRemovesOne() {
        // Thirty days ahead, so the row shows a future date formatted with the device locale.
        val expiry = System.currentTimeMillis() + 30 * day
        storeValidatedLicense(app, forex, "Forex Trend", expiry)
        // Gold, stored last, shows as Active, so here the most recently stored licence is the
        // active one.
        storeValidatedLicense(app, gold, "Gold Scalper", 0L)
        val activity = start()

        val goldRow = activity.row("Gold Scalper")
        // Keys longer than eight characters show their first four and last four characters around
        // a masked middle.
        assertEquals("GSLC-****-9QX2", goldRow.text(R.id.license_key))
        assertEquals("Active", goldRow.text(R.id.status))
        assertEquals("No expiration", goldRow.text(R.id.expiry_date))
        // The active row hides its activate button.
        assertEquals(View.GONE, goldRow.findViewById<View>(R.id.activate_button).visibility)
        val forexRow = activity.row("Forex Trend")
        assertEquals("FTLC-****-5ZK8", forexRow.text(R.id.license_key))
        assertEquals("Inactive", forexRow.text(R.id.status))
        assertEquals(SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date(expiry)), forexRow.text(R.id.expiry_date))

        // Activation refreshes both rows in place and, without FROM_SPLASH, opens no other screen.
        forexRow.findViewById<View>(R.id.activate_button).performClick()
        idle()
        assertEquals(forex, LicenseValidator(app).getActiveLicenseKey())
        assertEquals("Active", activity.row("Forex Trend").text(R.id.status))
        assertEquals("Inactive", activity.row("Gold Scalper").text(R.id.status))
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.row("Gold Scalper").findViewById<View>(R.id.delete_button).performClick()
        // The licence stays stored until the dialog's positive button is pressed.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf(gold, forex).sorted(), LicenseValidator(app).getAllLicenses().sorted())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(forex), LicenseValidator(app).getAllLicenses())
        // An item count of 1 shows the adapter's list was refreshed after the deletion.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.licenses_recycler_view).adapter!!.itemCount)
        assertEquals("License removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addingAKeyTheServerRefusesAddsNothing() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_state_text).visibility)
        activity.findViewById<TextInputEditText>(R.id.license_key_input).setText(gold)
        val add = activity.findViewById<MaterialButton>(R.id.add_license_button)
        add.performClick()
        // The server check runs asynchronously, so the test waits for its toast before checking
        // state.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid license key" }

        assertEquals("Invalid license key", ShadowToast.getTextOfLatestToast())
        // The add button is enabled again after the refusal.
        assertTrue(add.isEnabled)
        assertTrue(StubHost.backend.requests.single().query!!.contains("endpoint=validate_license"))
        assertTrue(LicenseValidator(app).getAllLicenses().isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_state_text).visibility)
    }

    @Test
    fun fromSplashGoesOnOnceAValidLicenceIsActive() {
        // Forex has no expiry but is not active, while gold is active but expired a day ago, so at
        // start no valid licence is active and the screen stays open.
        storeValidatedLicense(app, forex, "Forex Trend", 0L)
        storeValidatedLicense(app, gold, "Gold Scalper", System.currentTimeMillis() - day)
        val activity = start(Intent(app, ManageLicensesActivity::class.java).putExtra("FROM_SPLASH", true))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        activity.row("Forex Trend").findViewById<View>(R.id.activate_button).performClick()
        idle()
        // Once a valid licence is active, the screen starts CredentialsActivity exactly once and
        // finishes.
        assertEquals(CredentialsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adapterMasksOnlyKeysLongerThanEightAndRestylesARecycledRow() {
        val activity = start()
        // Empty callbacks are enough because only binding is checked.
        val adapter = LicensesAdapter({}, {})
        adapter.submitList(listOf(LicenseInfo("ABCD1234", "Short", 0L, true), LicenseInfo("ABCD12345", "Long", 0L, false)))
        // The RecyclerView is passed as the parent so the row layout inflates as it would in the
        // list.
        val holder = adapter.onCreateViewHolder(activity.findViewById(R.id.licenses_recycler_view), 0)

        // One holder is bound twice, as a recycled row would be: the eight-character key shows
        // whole, the nine-character key is masked, and the colour and activate button follow the
        // second item's inactive status.
        adapter.onBindViewHolder(holder, 0)
        assertEquals("ABCD1234", holder.licenseKey.text.toString())
        assertEquals(activity.getColor(R.color.status_green), holder.status.currentTextColor)
        adapter.onBindViewHolder(holder, 1)
        assertEquals("ABCD-****-2345", holder.licenseKey.text.toString())
        assertEquals("Inactive", holder.status.text.toString())
        assertEquals(activity.getColor(R.color.status_red), holder.status.currentTextColor)
        assertEquals(View.VISIBLE, holder.activateButton.visibility)
    }
}
