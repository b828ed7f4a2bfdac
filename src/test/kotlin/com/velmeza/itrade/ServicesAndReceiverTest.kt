/*
 * Tests the app's services and receivers as the system or MainActivity would start them. It covers
 * the floating icon's windows and popup, the notification actions in NotificationActionReceiver,
 * the response to ACTION_BOOT_COMPLETED, and the accessibility service's setup on connect. The
 * floating-icon tests call FloatingIconService.start, build the service from the recorded intent,
 * and track the windows it adds through the shadow WindowManager. The accessibility test binds the
 * service with a hand-made connection, so the configuration it sets on connect can be read back.
 */
package com.velmeza.itrade

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.velmeza.itrade.services.FloatingIconService
import com.velmeza.itrade.services.SignalListenerService
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.NotificationActionReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ServicesAndReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StubHost.install()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The floating icon, started the way MainActivity starts it.

    private lateinit var windows: ShadowWindowManagerImpl
    /**
     * The views added to the service's window manager; the icon is at index 0 and the popup, when
     * shown, at index 1.
     */
    private val views get() = windows.views

    private fun startFloatingIcon(): FloatingIconService {
        // start only records a start request; the service is then built from that intent so
        // onStartCommand sees the same extras, with no logo passed.
        FloatingIconService.start(app, "Gold Scalper", null, "MT5")
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(FloatingIconService::class.java, intent).create().startCommand(0, 1).get()
        // The shadow comes from the service's own context, where the icon and popup are added.
        windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))
        return service
    }

    /**
     * A down and an up with a move of only a couple of pixels count as a tap rather than a drag.
     */
    private fun tap(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 22f, 21f, 0))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun floatingIconTapTogglesThePopupWithTheLastSignal() {
        startFloatingIcon()
        assertEquals(1, views.size)
        val icon = views[0].findViewById<View>(R.id.floating_money_icon)

        // The first tap adds the popup as a second window.
        tap(icon)
        assertEquals(2, views.size)
        val popup = views[1]
        assertEquals("Gold Scalper", popup.text(R.id.popup_robot_name))
        assertEquals("MT5", popup.text(R.id.ea_platform_badge))
        assertEquals("No signals yet", popup.text(R.id.popup_last_signal))

        // What SignalListenerService broadcasts for a new signal.
        app.sendBroadcast(Intent(SignalListenerService.ACTION_SIGNAL_UPDATE).putExtra(SignalListenerService.EXTRA_SIGNAL_INFO, "New signal: XAUUSD BUY at 2320.0"))
        // The popup's receiver runs only once the main looper is idled.
        idle()
        assertEquals("New signal: XAUUSD BUY at 2320.0", popup.text(R.id.popup_last_signal))

        // A second tap removes the popup again.
        tap(icon)
        assertEquals(1, views.size)
    }

    @Test
    fun floatingPopupViewOpensTheDashboardAndStopStopsTheSignalService() {
        val service = startFloatingIcon()
        val icon = views[0].findViewById<View>(R.id.floating_money_icon)

        tap(icon)
        views[1].findViewById<View>(R.id.popup_view_button).performClick()
        // View opens the dashboard with ACTION_SHOW_DETAILS and also closes the popup.
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(SignalListenerService.ACTION_SHOW_DETAILS, main.action)
        assertEquals(1, views.size)

        tap(icon)
        // Stop both stops SignalListenerService and makes the floating icon service stop itself.
        views[1].findViewById<View>(R.id.popup_stop_button).performClick()
        idle()
        assertEquals(SignalListenerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    // The notification actions.

    @Test
    fun stopActionStopsTheSignalServiceAndRemovesItsNotification() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts a notification under 1001, the signal service's foreground id, so that its removal
        // can be checked.
        nm.notify(1001, Notification.Builder(app, "trading_signals_channel").setSmallIcon(R.drawable.ic_notification).build())
        NotificationActionReceiver.stopService(app) // what the notification's and the popup's Stop send
        idle()
        assertEquals(SignalListenerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(nm).getNotification(1001))
        assertEquals("Signal service stopped", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showDetailsOpensTheDashboardWithThatAction() {
        NotificationActionReceiver.showDetails(app)
        idle()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(SignalListenerService.ACTION_SHOW_DETAILS, main.action)
    }

    @Test
    fun bootStartsTheDashboardOnlyWhenAutoStartIsSet() {
        // Without the auto_start_on_boot preference, boot starts nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(shadowOf(app).nextStartedActivity)

        // commit writes synchronously, so the preference is in place before the broadcast.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("auto_start_on_boot", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("auto_start", false))
    }

    @Test
    fun pauseOnlySaysItIsComingAndSignalUpdateChangesNothing() {
        // onReceive is called directly; SIGNAL_UPDATE shows no toast.
        val receiver = NotificationActionReceiver()
        receiver.onReceive(app, Intent(app, NotificationActionReceiver::class.java).setAction("com.velmeza.itrade.SIGNAL_UPDATE").putExtra("signal_info", "x"))
        assertNull(ShadowToast.getTextOfLatestToast())
        // PAUSE_SERVICE only shows a toast, and starts or stops nothing.
        receiver.onReceive(app, Intent(app, NotificationActionReceiver::class.java).setAction("com.velmeza.itrade.PAUSE_SERVICE"))
        assertEquals("Service paused (feature coming soon)", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStoppedService)
    }

    // The accessibility service, as the system binds it.

    @Test
    fun accessibilityServiceIsDeclaredAndNarrowsEventsOnConnect() {
        // Reads the manifest declaration: exactly one service in the package handles the
        // accessibility interface, guarded by the bind permission and pointing to its config XML.
        val declared = app.packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA
        ).single().serviceInfo
        assertEquals(TradingAccessibilityService::class.java.name, declared.name)
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.permission)
        assertEquals(R.xml.accessibility_service_config, declared.metaData.getInt(AccessibilityService.SERVICE_META_DATA))

        // Starts with every event type, so the narrowing on connect is visible.
        var info = AccessibilityServiceInfo().apply { eventTypes = AccessibilityEvent.TYPES_ALL_MASK }
        // Only the service-info getter and setter are overridden; the default stub answers every
        // other call.
        val connection = object : IAccessibilityServiceConnection.Default() {
            override fun getServiceInfo(): AccessibilityServiceInfo = info
            override fun setServiceInfo(newInfo: AccessibilityServiceInfo) { info = newInfo }
        }
        val service = Robolectric.buildService(TradingAccessibilityService::class.java).create().get()
        // onBind returns the client binder the system would call, and init with this connection
        // leads to the service's connect callback, which runs after the main looper is idled.
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(Intent(AccessibilityService.SERVICE_INTERFACE))).init(connection, 7, Binder())
        idle()
        // After connecting, the service listens only for view clicks and window-state changes,
        // with generic feedback and a 100 ms notification timeout.
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED or AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes)
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, info.feedbackType)
        assertEquals(100L, info.notificationTimeout)
    }
}
