/*
 * Drives SplashActivity under Robolectric and checks which screen it starts, based on what is
 * stored. The tests move the main looper's clock with idleFor to pass the splash delay. They then
 * poll with await, because the subscription check goes over the network to the backend stub and
 * its reply arrives later on another thread. One test walks the whole route chain: it stores each
 * missing piece in turn (user, payment, licence, credentials) and relaunches. Another checks that
 * a splash destroyed before routing starts nothing.
 */
package com.velmeza.itrade

import android.content.Intent
import android.os.Looper
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.CredentialsManager
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StubHost.install()

    private fun launchSplash(): SplashActivity = splashController().get()

    /**
     * Uses the package's launch intent, as a launcher would; setup takes the activity through
     * create, start and resume.
     */
    private fun splashController() =
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()

    /** Launches the splash, runs past its delay and waits for the screen it routes to (the check goes to the stub). */
    private fun routeFromSplash(): Intent {
        val splash = launchSplash()
        // 2000 ms is past the delay, which the first test pins between 1900 and 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        return await { shadowOf(splash).nextStartedActivity }
    }

    @Test
    fun withNothingStoredGoesToRegisterAfterTheDelay() {
        val splash = launchSplash()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(RegisterActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun aScreenLeftBeforeItRoutesLaunchesNothing() {
        // Rotated during the delay, only the new screen routes.
        val rotated = splashController()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Recreated at 1000 ms; the following 2100 ms passes the first instance's deadline as well
        // as the new one's.
        rotated.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        // shadowOf(app) collects starts from every activity, so a null second read proves that
        // only one Register start happened.
        assertEquals(RegisterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)

        // Left with Back while the subscription check is under way.
        CredentialsManager(app).saveUserId(5)
        val left = splashController()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // Destroyed after the delay, while the subscription check has been sent but not answered.
        left.pause().stop().destroy()
        waitUntil { StubHost.backend.requests.any { it.path == "/check_subscription.php" } }
        // await throws when its time runs out, and runCatching turns that into null, meaning
        // nothing was started.
        assertNull(runCatching { await(1000) { shadowOf(app).nextStartedActivity } }.getOrNull())
    }

    @Test
    fun withAUserRoutesToTheFirstMissingStepInOrder() {
        val credentials = CredentialsManager(app)
        credentials.saveUserId(5)
        var next = routeFromSplash()
        assertEquals(SubscriptionActivity::class.java.name, next.component!!.className)
        assertEquals(5, next.getIntExtra("userId", -1))

        // Marking user 5 as paid makes the subscription check pass, so routing moves on to the
        // licence step.
        StubHost.backend.markPaid(5)
        next = routeFromSplash()
        assertEquals(ManageLicensesActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("FROM_SPLASH", false))

        storeValidatedLicense(app, "GSLC-4821-ALPHA-9QX2", "Gold Scalper", apiCode = "GS-API-7F3K2")
        next = routeFromSplash()
        assertEquals(CredentialsActivity::class.java.name, next.component!!.className)

        credentials.saveCredentials("MT5", "https://broker.example/terminal", "50012345", "trade-pass")
        next = routeFromSplash()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }
}
