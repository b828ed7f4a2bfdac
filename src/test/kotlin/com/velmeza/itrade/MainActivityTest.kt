/*
 * Drives MainActivity through Robolectric with a stored, non-expiring Gold Scalper licence and the
 * stub backend. It checks that the dashboard shows the product fetched by API code and that its
 * buttons start, stop or open the right services and screens. Each test launches through launch,
 * which waits until the server's product appears. The test then clicks views and reads back, in
 * order, the intents Robolectric recorded with nextService and nextActivity. The service's running
 * state is faked through the shadow ActivityManager's list of running services.
 */
package com.velmeza.itrade

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.velmeza.itrade.services.FloatingIconService
import com.velmeza.itrade.services.SignalListenerService
import com.velmeza.itrade.stubs.StubHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val licenseKey = "GSLC-4821-ALPHA-9QX2"
    private val apiCode = "GS-API-7F3K2"

    @Before
    fun setUp() {
        // Every test starts from the stub backend and one stored licence carrying the API code the
        // dashboard uses to fetch its product.
        StubHost.install()
        storeValidatedLicense(app, licenseKey, "Gold Scalper", 0L, apiCode)
    }

    /**
     * Kept so a test can pause and resume the same activity after launch.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Runs the main-looper tasks a click posted, so their effects are visible before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the dashboard and waits until the server's product (with its performance) is shown. */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val main = controller.get()
        // The product loads asynchronously, and 78% is the stub's performance value, so waiting
        // for it means the load has finished before any view is read.
        waitUntil { main.text(R.id.performance_percentage) == "78%" }
        return main
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Takes the next started service from the application's queue and checks its class, so each
     * call consumes one start, in order.
     */
    private fun nextService(expected: Class<*>): Intent {
        val intent = shadowOf(app).nextStartedService
        assertEquals(expected.name, intent.component!!.className)
        return intent
    }

    /**
     * The same check for activities the dashboard started.
     */
    private fun MainActivity.nextActivity(expected: Class<*>): Intent {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(expected.name, intent.component!!.className)
        return intent
    }

    @Test
    fun showsTheProductFromTheServerAndStartsAndStopsTheSignalService() {
        val main = launch()
        assertEquals("Gold Scalper", main.text(R.id.robot_name))
        assertEquals("Short-term gold trades on the M5 chart", main.text(R.id.strategy_badge))
        assertEquals("84%", main.text(R.id.robot_performance_percentage))
        // The progress bar holds the same 78 that the percentage text shows.
        assertEquals(78, main.findViewById<ProgressBar>(R.id.performance_progress).progress)
        assertEquals(View.GONE, main.findViewById<View>(R.id.status_popup_card).visibility)
        assertTrue(StubHost.backend.requests.any {
            it.path == "/trading_api.php" && it.query!!.contains("endpoint=get_product_by_apicode") && it.query.contains("api_code=$apiCode")
        })

        // SignalListenerService is listed as running, so the status the dashboard checks after the
        // start click reads Running.
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        activityManager.setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, SignalListenerService::class.java)
        }))
        main.click(R.id.start_button)
        // The start click also requests POST_NOTIFICATIONS, and single() checks that it is the
        // only permission requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        assertEquals("Running", main.text(R.id.robot_status))
        val started = nextService(SignalListenerService::class.java)
        // The service receives the whole product through extras; the image and logo URLs are built
        // on the stub's base URL.
        assertEquals(apiCode, started.getStringExtra("API_CODE"))
        assertEquals(1, started.getIntExtra("PRODUCT_ID", 0))
        assertEquals("Gold Scalper", started.getStringExtra("PRODUCT_NAME"))
        assertEquals("Short-term gold trades on the M5 chart", started.getStringExtra("PRODUCT_DESCRIPTION"))
        assertEquals("${StubHost.backend.url}images/gold_robot.png", started.getStringExtra("PRODUCT_IMAGE"))
        assertEquals("${StubHost.backend.url}images/gold_logo.png", started.getStringExtra("PRODUCT_LOGO"))
        assertEquals("Signal service started", ShadowToast.getTextOfLatestToast())

        // Stopped elsewhere (notification, popup, errors): back on the dashboard, the real state shows.
        activityManager.setServices(emptyList())
        // Pausing and resuming makes the dashboard check the status again, and it now finds no
        // running service.
        controller.pause().resume()
        assertEquals("Stopped", main.text(R.id.robot_status))
        assertTrue(main.findViewById<View>(R.id.start_button).isEnabled)

        main.click(R.id.stop_button)
        // The stop is recorded in the application's queue of stopped services.
        assertEquals(SignalListenerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun buttonsOpenTheirScreensAndTheFloatingIcon() {
        val main = launch()
        main.click(R.id.robot_configure_button)
        val symbols = main.nextActivity(SymbolsActivity::class.java)
        assertEquals(1, symbols.getIntExtra("PRODUCT_ID", 0))
        // The configure screen gets the API code, licence key and product name as string extras,
        // alongside the product id.
        assertEquals(listOf(apiCode, licenseKey, "Gold Scalper"),
            listOf("API_CODE", "LICENSE_KEY", "PRODUCT_NAME").map { symbols.getStringExtra(it) })
        main.click(R.id.configure_button)
        main.nextActivity(CredentialsActivity::class.java)
        main.click(R.id.manage_licenses_button)
        main.nextActivity(ManageLicensesActivity::class.java)
        main.click(R.id.popup_view_button)
        main.nextActivity(TradingActivity::class.java)

        // Without the overlay permission the icon asks for it; with it, the floating icon starts.
        main.click(R.id.floating_status_icon)
        // Without the overlay permission, the first tap opens the system's overlay settings
        // instead of starting a service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        main.click(R.id.floating_status_icon)
        val icon = nextService(FloatingIconService::class.java)
        // The floating icon receives the product name and the platform, which is MT5 here.
        assertEquals(listOf("Gold Scalper", "MT5"), listOf("PRODUCT_NAME", "PLATFORM").map { icon.getStringExtra(it) })
    }

    @Test
    fun autoStartExtraStartsTheServiceAndShowDetailsShowsThePopup() {
        // With the auto_start extra, launching starts the signal service without any click.
        launch(Intent(app, MainActivity::class.java).putExtra("auto_start", true))
        val started = nextService(SignalListenerService::class.java)
        assertEquals(apiCode, started.getStringExtra("API_CODE"))
        assertEquals("Gold Scalper", started.getStringExtra("PRODUCT_NAME"))

        // nextService already consumed the first launch's start, so the final null check shows
        // that the details action started no service.
        val details = launch(Intent(app, MainActivity::class.java).setAction(SignalListenerService.ACTION_SHOW_DETAILS))
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.status_popup_card).visibility)
        assertEquals("Gold Scalper", details.text(R.id.popup_robot_name))
        assertEquals("Stopped", details.text(R.id.popup_status))
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
