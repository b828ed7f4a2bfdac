/*
 * Exercises LicenseValidator against the stub backend that StubHost.install sets up before each
 * test, checking what the validator sends to the server, what it keeps locally and how it decides
 * validity. Tests build local state with storeValidatedLicense and setActiveLicense rather than a
 * successful server check. They then read that state back through getAllLicenses,
 * getLicenseDetails, getApiCode and isLicenseValid. The subscription test turns the callback API
 * into a return value so its answer can be asserted inline.
 */
package com.velmeza.itrade

import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.CredentialsManager
import com.velmeza.itrade.utils.LicenseValidator
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseValidatorTest {
    private val gold = "GSLC-4821-ALPHA-9QX2"
    private val forex = "FTLC-1937-BRAVO-5ZK8"
    /**
     * A getter, so each use reads the Application of the running test rather than one captured
     * once.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds, used to place expiry dates a day before or after now.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    @Before
    fun setUp() = StubHost.install()

    @Test
    fun theServerRefusesAndNothingIsStored() {
        val validator = LicenseValidator(app)
        assertFalse(validator.validateLicense(gold))
        // The key travels in the query string as licenseKey, and single() also checks that the
        // first call made exactly one request.
        assertTrue(StubHost.backend.requests.single().query!!.contains("licenseKey=$gold"))
        // With the backend stopped, the second call fails at the network level; it must still
        // return false and store nothing.
        StubHost.backend.stop()
        assertFalse(validator.validateLicense(gold))

        assertTrue(validator.getAllLicenses().isEmpty())
        assertNull(validator.getLicenseKey())
        assertFalse(validator.isLicenseValid())
    }

    @Test
    fun validityFollowsTheActiveLicenceAndItsExpiry() {
        val validator = LicenseValidator(app)
        validator.setActiveLicense(gold)
        // An active key alone is not enough, because validity also needs stored details for that
        // key.
        assertFalse("active key without stored details", validator.isLicenseValid())
        storeValidatedLicense(app, gold, "Gold Scalper", 0L)
        assertTrue("no expiry", validator.isLicenseValid())
        // Gold is still stored with no expiry, yet validity turns false here, so each newly stored
        // licence becomes the one isLicenseValid checks.
        storeValidatedLicense(app, "OLD-KEY-0001", "Gold Scalper", System.currentTimeMillis() - day)
        assertFalse("past expiry", validator.isLicenseValid())
        storeValidatedLicense(app, forex, "Forex Trend", System.currentTimeMillis() + day)
        assertTrue("future expiry", validator.isLicenseValid())

        // Removing the active key clears the selection instead of falling back to another stored
        // key, while the other two keys stay stored.
        validator.removeLicense(forex)
        assertFalse(validator.isLicenseValid())
        assertNull(validator.getActiveLicenseKey())
        // sorted() keeps the check independent of storage order.
        assertEquals(listOf(gold, "OLD-KEY-0001"), validator.getAllLicenses().sorted())
    }

    @Test
    fun detailsKeepTheTypesTheLicenceListReads() {
        // A fixed far-future value; reading it back with a cast to Long fails if storage returns
        // it as another type.
        val expiry = 1_900_000_000_123L
        storeValidatedLicense(app, forex, "Forex Trend", expiry, "FT-API-2M8P4")
        storeValidatedLicense(app, gold, "Gold Scalper", 0L)
        val validator = LicenseValidator(app)
        // Activating forex before removing gold shows that removing a key that is not active
        // leaves the active key and its API code in place.
        validator.setActiveLicense(forex)
        validator.removeLicense(gold)

        val details = validator.getLicenseDetails(forex)!!
        assertEquals("Forex Trend", details["productName"] as String)
        assertEquals(expiry, details["expiryDate"] as Long)
        assertEquals("FT-API-2M8P4", validator.getApiCode())
        assertNull(validator.getLicenseDetails(gold))
    }

    @Test
    fun subscriptionIsActiveOnlyForAPaidUser() {
        val validator = LicenseValidator(app)
        // The callback may run on another thread, so its answer goes into an AtomicReference that
        // await reads.
        fun ask(): Boolean? {
            val answer = AtomicReference<Boolean?>()
            validator.isSubscriptionActive { answer.set(it) }
            return await { answer.get() }
        }
        // With no saved user id, the answer is false and no request reaches the backend.
        assertEquals(false, ask())
        assertTrue(StubHost.backend.requests.isEmpty())

        // Once user 7 is saved, the check goes to the server, which answers false until the stub
        // marks that user as paid.
        CredentialsManager(app).saveUserId(7)
        assertEquals(false, ask())
        StubHost.backend.markPaid(7)
        assertEquals(true, ask())
        // Both server calls went to check_subscription.php with user_id=7.
        assertTrue(StubHost.backend.requests.all { it.path == "/check_subscription.php" && it.query!!.contains("user_id=7") })
    }
}
