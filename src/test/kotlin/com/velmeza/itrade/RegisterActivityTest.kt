/*
 * Tests RegisterActivity's form. Local field checks stop the form before any request is sent.
 * Registration goes through the stub server, which saves the new user id and opens
 * SubscriptionActivity, or refuses an email that is already registered. submit fills all three
 * fields before one click, so each call replaces the previous input.
 */
package com.velmeza.itrade

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.CredentialsManager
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StubHost.install()

    private fun RegisterActivity.submit(name: String, email: String, password: String) {
        findViewById<EditText>(R.id.name_input).setText(name)
        findViewById<EditText>(R.id.email_input).setText(email)
        findViewById<EditText>(R.id.password_input).setText(password)
        findViewById<View>(R.id.register_button).performClick()
    }

    /**
     * Reads the inline error set on the field, or null when there is none.
     */
    private fun RegisterActivity.errorOf(id: Int) = findViewById<EditText>(id).error?.toString()

    @Test
    fun registersThroughTheServerThenRefusesTheSameEmail() {
        val first = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        first.submit("Ann Trader", "ann@itrade.test", "secret123")
        // Registration completes asynchronously, so the test waits for the started activity.
        val next = await { shadowOf(first).nextStartedActivity }
        val userId = CredentialsManager(app).getUserId()
        assertEquals(2, userId) // the stub's next free id after its demo user
        assertEquals(SubscriptionActivity::class.java.name, next.component!!.className)
        assertEquals(userId, next.getIntExtra("userId", -1))

        val second = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        second.submit("Ann Again", "ann@itrade.test", "another123")
        val taken = "This email is already registered. Please use a different email."
        // Waits until this exact text is the latest toast, since an earlier toast may still be
        // reported.
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == taken } }
        assertEquals("Email already registered", second.errorOf(R.id.email_input))
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun fieldChecksStopTheFormBeforeTheServer() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // A name made only of spaces counts as missing.
        activity.submit("  ", "ann@itrade.test", "secret123")
        assertEquals("Name is required", activity.errorOf(R.id.name_input))
        // An address with no dot after the @ is rejected.
        activity.submit("Ann", "ann@itrade", "secret123")
        assertEquals("Valid email is required", activity.errorOf(R.id.email_input))
        // The padded password has 11 characters but only 7 once trimmed, and it is rejected, so
        // the length check applies after trimming.
        activity.submit("Ann", "ann@itrade.test", "  abc1234  ")
        assertEquals("Password must be at least 8 characters", activity.errorOf(R.id.password_input))
        // Idling first lets any posted work run, so the empty request list shows that no request
        // was made.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StubHost.backend.requests.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
