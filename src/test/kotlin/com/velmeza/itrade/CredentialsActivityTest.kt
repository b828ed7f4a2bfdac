/*
 * Drives CredentialsActivity under Robolectric through its MT4 and MT5 forms, the checks that
 * block a save, the connection test and the back dialog, then calls
 * CredentialsManager.validateCredentials directly. StubHost.install runs before each test. Each
 * test reads results where the user or the app would see them: field text, toasts, the latest
 * dialog, the next started activity and what CredentialsManager has stored. The helpers idle the
 * main looper after clicks and spinner picks so posted work has run before the asserts.
 */
package com.velmeza.itrade

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmeza.itrade.stubs.StubHost
import com.velmeza.itrade.utils.CredentialsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class CredentialsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The only server the MT4 form saves and the only one validateCredentials accepts for MT4.
     */
    private val mt4Url = "https://metatraderweb.app/trade"

    @Before
    fun setUp() = StubHost.install()

    /**
     * Runs everything queued on the main looper, so posted listeners, dialogs and toasts exist
     * before the next assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(CredentialsActivity::class.java).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Passing false skips the animation; idling lets the selection listener run before the fields
     * are read.
     */
    private fun Activity.pick(id: Int, position: Int) {
        findViewById<Spinner>(id).setSelection(position, false)
        idle()
    }

    /**
     * Throws if no AlertDialog has been shown yet.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun mt5FormPicksBrokerServerAndUrlThenSavesAndOpensMain() {
        val activity = launch()
        activity.click(R.id.radio_mt5)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.broker_spinner).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.server_name_input).visibility)
        activity.pick(R.id.broker_spinner, 2) // Deriv
        assertEquals("https://mt5-demo-web.deriv.com", activity.findViewById<EditText>(R.id.server_input).text.toString())
        activity.pick(R.id.server_spinner, 1) // DerivSVG-Server
        assertEquals("https://mt5-real01-web-svg.deriv.com", activity.findViewById<EditText>(R.id.server_input).text.toString())
        // The MT5 form also takes a username, which is stored with the other fields.
        activity.type(R.id.account_id_input, "31415926")
        activity.type(R.id.password_input, "s3cretPass")
        activity.type(R.id.username_input, "trader")
        activity.click(R.id.save_button)

        val saved = CredentialsManager(app).getCredentials()!!
        assertEquals(listOf("MT5", "https://mt5-real01-web-svg.deriv.com", "31415926", "s3cretPass", "trader"),
            listOf(saved.platformType, saved.server, saved.accountId, saved.password, saved.username))
        assertEquals("Trading credentials saved", ShadowToast.getTextOfLatestToast())
        // A first save opens MainActivity, unlike the edit case in the MT4 test, which finishes
        // with a result instead.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Reopened, the saved broker, server and URL show, and saving unchanged keeps them.
        val edit = launch()
        // Reopening restores the spinners through the looper, so the test idles before reading
        // them.
        idle()
        assertEquals(listOf("Deriv", "DerivSVG-Server"),
            listOf(R.id.broker_spinner, R.id.server_spinner).map { edit.findViewById<Spinner>(it).selectedItem })
        assertEquals("https://mt5-real01-web-svg.deriv.com", edit.findViewById<EditText>(R.id.server_input).text.toString())
        edit.click(R.id.save_button)
        assertEquals("Trading credentials updated", ShadowToast.getTextOfLatestToast())
        // distinct() over every stored credential shows that saving unchanged did not add a second
        // server.
        assertEquals(listOf("https://mt5-real01-web-svg.deriv.com"), CredentialsManager(app).getAllCredentials().map { it.server }.distinct())
    }

    @Test
    fun mt4FormSavesServerNameAndEditingItFinishesWithResult() {
        val first = launch()
        first.click(R.id.radio_mt4)
        // MT4 takes a server name instead of a broker; the form fills in the URL itself, as the
        // saved server shows.
        first.type(R.id.server_name_input, "Broker-Live3")
        first.type(R.id.account_id_input, "123456")
        first.type(R.id.password_input, "pass1234")
        first.click(R.id.save_button)
        val saved = CredentialsManager(app).getCredentials()!!
        assertEquals(listOf("MT4", mt4Url, "123456", "Broker-Live3"),
            listOf(saved.platformType, saved.server, saved.accountId, saved.serverName))
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        val edit = launch()
        assertEquals("Broker-Live3", edit.findViewById<EditText>(R.id.server_name_input).text.toString())
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.server_name_input).visibility)
        edit.click(R.id.save_button)
        assertEquals("Trading credentials updated", ShadowToast.getTextOfLatestToast())
        // Editing existing credentials returns RESULT_OK to the caller and opens nothing, whereas
        // a first save opens MainActivity.
        assertTrue(edit.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals(null, shadowOf(edit).nextStartedActivity)
    }

    @Test
    fun formChecksStopTheSave() {
        val activity = launch()
        activity.click(R.id.radio_mt4)
        activity.type(R.id.account_id_input, "123456")
        activity.type(R.id.password_input, "pass1234")
        activity.click(R.id.save_button)
        // An empty server name stops the MT4 save with a toast and stores nothing.
        assertEquals("Login ID, Password, and Server Name are required for MT4", ShadowToast.getTextOfLatestToast())

        // The account and password typed for MT4 stay in their fields after switching to MT5.
        activity.click(R.id.radio_mt5)
        activity.type(R.id.server_input, "https://trade.example.com")
        activity.click(R.id.save_button)
        // A URL alone is not enough for MT5; a broker must also be picked.
        assertEquals("Please select a broker for MT5", ShadowToast.getTextOfLatestToast())

        // A non-numeric login asks first; only Continue saves.
        activity.pick(R.id.broker_spinner, 1)
        activity.type(R.id.account_id_input, "demo-77")
        activity.click(R.id.save_button)
        // The save waits on the dialog, so nothing is stored until Continue is pressed.
        assertFalse(CredentialsManager(app).hasCredentials())
        val dialog = latestDialog()
        assertEquals("The account ID you entered doesn't appear to be a standard MT numeric ID. Continue anyway?", dialog.message())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("demo-77", CredentialsManager(app).getCredentials()!!.accountId)
    }

    @Test
    fun testConnectionReportsOnTheUiThread() {
        val activity = launch()
        val progress = activity.findViewById<ProgressBar>(R.id.progress_bar)
        activity.click(R.id.radio_mt4)
        activity.type(R.id.server_name_input, "Broker-Live3")
        activity.type(R.id.account_id_input, "123456")
        activity.type(R.id.password_input, "pass1234")
        activity.click(R.id.test_connection_button)
        // The progress bar is still visible right after the click, so the check finishes later
        // than the click handler and reports afterwards.
        assertEquals(View.VISIBLE, progress.visibility)
        waitUntil { progress.visibility == View.GONE }
        assertEquals("Connection successful!", ShadowToast.getTextOfLatestToast())

        // With a six-character password the same check fails, and it reports that in a dialog
        // rather than a toast.
        activity.type(R.id.password_input, "short1")
        activity.click(R.id.test_connection_button)
        waitUntil { progress.visibility == View.GONE }
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Failed to connect. Please check your server name, login ID, and password.", dialog.message())
        // Neither a passing nor a failing connection test stores credentials.
        assertFalse(CredentialsManager(app).hasCredentials())
    }

    @Test
    fun backWithNothingStoredAsksBeforeLeaving() {
        val activity = launch()
        // With nothing stored, back asks first instead of leaving.
        activity.onBackPressed()
        idle()
        assertFalse(activity.isFinishing)
        val dialog = latestDialog()
        assertEquals("Trading credentials are required to use the app. Exit anyway?", dialog.message())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun validateCredentialsRules() {
        val manager = CredentialsManager(app)
        // The defaults form a valid MT4 set, so each assert below changes one argument and names
        // the rule it breaks.
        fun mt4(account: String = "12345", password: String = "abcd1234", serverName: String = "Srv", server: String = mt4Url) =
            manager.validateCredentials("MT4", server, account, password, serverName)
        // MT5 takes no server name here; only the URL varies.
        fun mt5(server: String) = manager.validateCredentials("MT5", server, "1234567890", "abcd1234")

        assertTrue(mt4())
        assertFalse("MT4 needs its fixed URL", mt4(server = "https://other.example.com"))
        assertFalse("server name under 3", mt4(serverName = "ab"))
        assertFalse("blank server name", mt4(serverName = "   "))
        // Accounts are 5 to 10 digits: "1234" is one short and "12345678901" one over.
        assertFalse("account under 5 digits", mt4(account = "1234"))
        assertFalse("account over 10 digits", mt4(account = "12345678901"))
        assertFalse("account not digits", mt4(account = "12a45"))
        assertFalse("blank account", mt4(account = " "))
        assertFalse("password under 8", mt4(password = "abc1234"))
        // Passwords need at least 8 characters, with both a letter and a digit.
        assertFalse("password without digit", mt4(password = "abcdefgh"))
        assertFalse("password without letter", mt4(password = "12345678"))
        assertTrue(mt5("https://mt5.example.com"))
        assertTrue(mt5("http://mt5.example.com"))
        assertFalse("MT5 URL needs a scheme", mt5("mt5.example.com"))
        assertFalse("MT5 URL needs a dot", mt5("https://localhost"))
    }
}
