/*
 * Lets the user enter, check, test and store trading login credentials, switching between an "MT4"
 * form (server name plus a fixed web URL) and an "MT5" form (broker and server spinners that fill
 * a server URL field, plus a username). onCreate binds the views and then wires the buttons,
 * broker data and spinner listeners, the platform radio listener, the saved-credential prefill and
 * the field visibility, in that order, because each later step relies on state left by the earlier
 * ones. Picking a broker rebuilds the server spinner through updateServerOptions, and picking a
 * server copies the matching URL from brokerServerMap into the URL field. Saving passes through
 * validateInputs to CredentialsManager and then navigateNext, whose target depends on whether
 * credentials already existed when the screen opened.
 */
package com.velmeza.itrade

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velmeza.itrade.utils.CredentialsManager
import com.velmeza.itrade.utils.TradingCredentials

/**
 * Every listener reads the platform from platformTypeRadioGroup when it runs instead of caching
 * it, so each handler checks the radio state again before it touches the MT5 fields.
 */
class CredentialsActivity : AppCompatActivity() {

    // View elements
    private lateinit var platformTypeRadioGroup: RadioGroup
    private lateinit var mt4RadioButton: RadioButton
    private lateinit var mt5RadioButton: RadioButton
    private lateinit var accountIdInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var brokerSpinner: Spinner
    private lateinit var serverNameInput: EditText // Server name for MT4
    private lateinit var serverInput: EditText      // Server URL for MT5
    private lateinit var usernameInput: EditText
    private lateinit var saveButton: Button
    private lateinit var testConnectionButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var serverSpinner: Spinner

    // Labels
    private lateinit var brokerLabel: TextView
    private lateinit var serverNameLabel: TextView
    private lateinit var serverLabel: TextView
    private lateinit var usernameLabel: TextView
    private lateinit var serverSpinnerLabel: TextView

    // Manager and state
    private lateinit var credentialsManager: CredentialsManager
    /**
     * Set once in onCreate from whether credentials were stored before the screen opened. It picks
     * the toast wording, where the screen goes after a save and whether back asks before exiting.
     * Saving on this screen does not change it.
     */
    private var isEditMode: Boolean = false

    // Adapters and data
    private lateinit var brokerAdapter: ArrayAdapter<String>
    /**
     * Whenever the server list changes, this is replaced with a new adapter rather than having its
     * contents changed; a one-item list holding an empty string stands for no servers.
     */
    private lateinit var serverAdapter: ArrayAdapter<String>
    /**
     * Maps each broker display name to its servers. Keys must match the brokerList strings
     * exactly, because lookups use the string the spinner returns. It is assigned in
     * loadBrokerServerData, so that must run before any listener or loadExistingCredentials reads
     * it.
     */
    private lateinit var brokerServerMap: Map<String, List<ServerInfo>>

    // Fixed server URL for MT4
    private val MT4_SERVER_URL = "https://metatraderweb.app/trade"

    /**
     * name is what the server spinner shows and the key used to find the entry again; url is the
     * value copied into serverInput and saved.
     */
    private data class ServerInfo(val name: String, val url: String, val platformType: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credentials)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "MT4/MT5 Settings"

        /**
         * Created before the hasCredentials check and loadExistingCredentials, since both read
         * through it.
         */
        credentialsManager = CredentialsManager(this)

        // Initialize view elements
        platformTypeRadioGroup = findViewById(R.id.platform_type_radio_group)
        mt4RadioButton = findViewById(R.id.radio_mt4)
        mt5RadioButton = findViewById(R.id.radio_mt5)
        brokerSpinner = findViewById(R.id.broker_spinner)
        brokerLabel = findViewById(R.id.broker_label)
        serverNameInput = findViewById(R.id.server_name_input)
        serverNameLabel = findViewById(R.id.server_name_label)
        serverInput = findViewById(R.id.server_input)
        serverLabel = findViewById(R.id.server_label)
        accountIdInput = findViewById(R.id.account_id_input)
        passwordInput = findViewById(R.id.password_input)
        usernameInput = findViewById(R.id.username_input)
        usernameLabel = findViewById(R.id.username_label)
        saveButton = findViewById(R.id.save_button)
        testConnectionButton = findViewById(R.id.test_connection_button)
        progressBar = findViewById(R.id.progress_bar)
        serverSpinner = findViewById(R.id.server_spinner)
        serverSpinnerLabel = findViewById(R.id.server_spinner_label)

        isEditMode = credentialsManager.hasCredentials()

        setupButtons()
        /**
         * Must run before loadExistingCredentials, which iterates brokerServerMap and calls
         * brokerAdapter.getPosition; both lateinit fields are assigned only inside this call.
         */
        loadBrokerData() // Load broker/server data and set up listeners
        /**
         * Registered before the saved credentials load, so that checking the saved platform button
         * runs updateUIForPlatform. RadioGroup calls the listener only when the checked button
         * actually changes.
         */
        setupPlatformChangeListener()
        loadExistingCredentials()
        handleIntentExtras()
        /**
         * Runs even when the listener did not fire, for example when nothing is saved or the saved
         * button was already checked, so visibility matches the radio state once onCreate ends.
         */
        updateUIForPlatform() // Call once initially to set the correct state
    }

    // --- UI Setup ---

    private fun setupButtons() {
        saveButton.setOnClickListener {
            // When validation returns false because of the non-numeric ID dialog, the save happens
            // later from that dialog's Continue button.
            if (validateInputs()) {
                saveCredentials()
            }
        }
        testConnectionButton.setOnClickListener {
            // Tests the current field values without running validateInputs first, so empty fields
            // reach the test unchanged.
            testConnection()
        }
    }

    private fun setupPlatformChangeListener() {
        // Both arguments are ignored, because updateUIForPlatform reads the checked id itself.
        platformTypeRadioGroup.setOnCheckedChangeListener { _, _ ->
            updateUIForPlatform()
        }
    }

    /**
     * Updates the visibility of input fields based on whether MT4 or MT5 is selected.
     */
    private fun updateUIForPlatform() {
        // Anything other than the MT4 button, including no checked button (id -1), is treated as
        // MT5.
        val isMt4 = platformTypeRadioGroup.checkedRadioButtonId == R.id.radio_mt4

        if (isMt4) {
            // MT4 Selected: Hide Broker/Server Spinners and Server URL/Username fields
            brokerLabel.visibility = View.GONE
            brokerSpinner.visibility = View.GONE

            serverNameLabel.visibility = View.VISIBLE // Show Server Name
            serverNameInput.visibility = View.VISIBLE

            serverLabel.visibility = View.GONE // Hide Server URL
            serverInput.visibility = View.GONE

            usernameLabel.visibility = View.GONE // Hide Username
            usernameInput.visibility = View.GONE

            serverSpinner.visibility = View.GONE
            serverSpinnerLabel.visibility = View.GONE

        } else {
            // MT5 Selected: Show Broker/Server Spinners and Server URL/Username fields
            brokerLabel.visibility = View.VISIBLE
            brokerSpinner.visibility = View.VISIBLE

            serverNameLabel.visibility = View.GONE // Hide Server Name
            serverNameInput.visibility = View.GONE

            serverLabel.visibility = View.VISIBLE // Show Server URL
            serverInput.visibility = View.VISIBLE

            usernameLabel.visibility = View.VISIBLE // Show Username
            usernameInput.visibility = View.VISIBLE

            serverSpinnerLabel.visibility = View.VISIBLE
            serverSpinner.visibility = View.VISIBLE

            // Re-populate server spinner based on current broker selection when switching to MT5
            val selectedBroker = brokerSpinner.selectedItem as? String ?: return // Return early if null
            // The placeholder string must equal the first brokerList entry exactly. The broker
            // listener uses the same comparison.
            if (selectedBroker != "Select broker...") {
                updateServerOptions(selectedBroker)
            } else {
                // Clear server URL and spinner if no valid broker is selected
                serverInput.setText("")
                // Reset server spinner to a single empty entry
                serverAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listOf(""))
                serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                serverSpinner.adapter = serverAdapter
            }
        }
    }

    private fun loadBrokerData() {
        // The first entry is a placeholder that validation rejects for MT5. The others should
        // match brokerServerMap keys, because a name with no key gives an empty server spinner.
        val brokerList = listOf(
            "Select broker...",
            "MetaQuotes",
            "Deriv",
            "XMGlobal",
            "Exness",
            "JustMarkets",
            "AccuMarkets",
            "ScopeMarkets",
            "RocketX",
            "JP Markets"
        )

        // Set up broker adapter
        brokerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, brokerList)
        brokerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        brokerSpinner.adapter = brokerAdapter

        // Set up empty adapter for server spinner
        val emptyServerList = listOf("")
        // A single empty string rather than an empty list, so if the server listener fires on it,
        // its isNotEmpty check skips the URL lookup.
        serverAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, emptyServerList)
        serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        serverSpinner.adapter = serverAdapter

        // Set up broker selection listener
        brokerSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Only relevant if MT5 is selected
                if (platformTypeRadioGroup.checkedRadioButtonId == R.id.radio_mt4) return

                // brokerAdapter holds only the strings of brokerList, so the item here is one of
                // those strings.
                val selectedBroker = parent.getItemAtPosition(position) as String
                // Picking a real broker rebuilds the server list. Picking the placeholder clears
                // the URL and empties the server spinner, so no URL from the previous broker is
                // kept.
                if (selectedBroker != "Select broker...") {
                    updateServerOptions(selectedBroker)
                } else {
                    serverInput.setText("") // Clear server URL
                    // Recreate adapter for empty server spinner
                    serverAdapter = ArrayAdapter(this@CredentialsActivity, android.R.layout.simple_spinner_item, listOf(""))
                    serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    serverSpinner.adapter = serverAdapter
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Only relevant if MT5 is selected
                if (platformTypeRadioGroup.checkedRadioButtonId == R.id.radio_mt4) return
                // Losing the selection clears the URL but leaves the server spinner as it is.
                serverInput.setText("")
            }
        }

        // Set up server selection listener
        serverSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Only relevant if MT5 is selected
                if (platformTypeRadioGroup.checkedRadioButtonId == R.id.radio_mt4) return

                // Reads the broker from the other spinner, because this listener only receives the
                // server spinner.
                val selectedBroker = brokerSpinner.selectedItem as? String ?: return
                if (selectedBroker == "Select broker...") return

                val selectedServerName = parent.getItemAtPosition(position) as String
                if (selectedServerName.isNotEmpty()) {
                    // Find the server URL from the map based on the selected name
                    val serverInfo = (brokerServerMap[selectedBroker] ?: emptyList()).find { it.name == selectedServerName }
                    serverInfo?.let {
                        serverInput.setText(it.url)
                    }
                }
            }

            // No action: clearing the server selection does not touch the URL field.
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Assigns brokerServerMap, which must be set before onCreate reaches
        // loadExistingCredentials.
        loadBrokerServerData() // Load the actual data which populates brokerServerMap
    }

    private fun loadBrokerServerData() {
        // A fixed table in code. The server spinner lists each broker's servers in this order, and
        // the first one is the default when no saved URL matches.
        brokerServerMap = mapOf(
            "MetaQuotes" to listOf(
                ServerInfo("MetaQuotes-Demo", "https://trade.metatrader5.com", "MT5")
            ),
            "Deriv" to listOf(
                ServerInfo("Deriv-Demo", "https://mt5-demo-web.deriv.com", "MT5"),
                ServerInfo("DerivSVG-Server", "https://mt5-real01-web-svg.deriv.com", "MT5"),
                ServerInfo("DerivSVG-Server-02", "https://mt5-real02-web-svg.deriv.com", "MT5"),
                ServerInfo("DerivSVG-Server-03", "https://mt5-real03-web-svg.deriv.com", "MT5"),
                ServerInfo("DerivBVI-Server", "https://mt5-real01-web-bvi.deriv.com", "MT5"),
                ServerInfo("DerivBVI-Server-02", "https://mt5-real02-web-bvi.deriv.com", "MT5"),
                ServerInfo("DerivBVI-Server-03", "https://mt5-real03-web-bvi.deriv.com", "MT5"),
                ServerInfo("DerivVU-Server", "https://mt5-real01-web-vu.deriv.com", "MT5"),
                ServerInfo("DerivVU-Server-02", "https://mt5-real02-web-vu.deriv.com", "MT5"),
                ServerInfo("DerivVU-Server-03", "https://mt5-real03-web-vu.deriv.com", "MT5")
            ),
            "XMGlobal" to listOf(
                ServerInfo("XMGlobal-MT5", "https://mt5-1.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 2", "https://mt5-2.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 4", "https://mt5-4.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 5", "https://mt5-5.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 6", "https://mt5-6.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 7", "https://mt5-7.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 8", "https://mt5-8.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 9", "https://mt5-9.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 10", "https://mt5-10.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 11", "https://mt5-11.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 12", "https://mt5-12.xm-bz.com", "MT5"),
                ServerInfo("XMGlobal-MT5 13", "https://mt5-13.xm-bz.com", "MT5")
            ),
            "Exness" to listOf(
                ServerInfo("Exness-MT5Real", "https://mt5real.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real2", "https://mt5real2.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real3", "https://mt5real3.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real4", "https://mt5real4.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real5", "https://mt5real5.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real6", "https://mt5real6.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real7", "https://mt5real7.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real8", "https://mt5real8.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real9", "https://mt5trial9.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real10", "https://mt5real10.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real11", "https://mt5real11.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real12", "https://mt5real12.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real13", "https://mt5real13.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real14", "https://mt5real14.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real15", "https://mt5real15.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real17", "https://mt5real17.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real18", "https://mt5real18.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real19", "https://mt5real19.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real20", "https://mt5real20.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real21", "https://mt5real21.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real22", "https://mt5real22.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real23", "https://mt5real23.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Real24", "https://mt5real24.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial", "https://mt5trial.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial2", "https://mt5trial2.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial3", "https://mt5trial3.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial4", "https://mt5trial4.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial5", "https://mt5trial5.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial6", "https://mt5trial6.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial7", "https://mt5trial7.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial8", "https://mt5trial8.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial9", "https://mt5trial9.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial10", "https://mt5trial10.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial11", "https://mt5trial11.exwebterm.com", "MT5"),
                ServerInfo("Exness-MT5Trial12", "https://mt5trial12.exwebterm.com", "MT5")
            ),
            "JustMarkets" to listOf(
                ServerInfo("JustMarkets-Demo", "https://demo.justmarkets.com", "MT5"),
                ServerInfo("JustMarkets-Live", "https://live.justmarkets.com", "MT5")
            ),
            "AccuMarkets" to listOf(
                ServerInfo("AccuMarkets-Live", "https://webterminal.accumarkets.co.za", "MT5")
            ),
            "ScopeMarkets" to listOf(
                ServerInfo("ScopeMarkets-Live", "https://webterminal.scopemarkets.co.za", "MT5")
            ),
            "RocketX" to listOf(
                ServerInfo("RocketX-Live", "https://tinyurl.com/3afehm7a", "MT5")
            ),
            "JP Markets" to listOf(
                ServerInfo("JPMarkets-Live", "https://web.jpmarkets.co.za", "MT5")
            )
        )
    }

    /**
     * Rebuilds the server spinner for one broker and selects a server, so the URL field holds one
     * of that broker's URLs, or is empty when the broker has none. The broker listener and
     * updateUIForPlatform call it and already skip MT4; the guard below repeats that check for any
     * other caller.
     */
    private fun updateServerOptions(brokerName: String) {
        // Only populate if MT5 is selected
        if (platformTypeRadioGroup.checkedRadioButtonId == R.id.radio_mt4) return

        // A broker name with no map entry gives an empty list, and the URL is then cleared below.
        val servers = brokerServerMap[brokerName] ?: emptyList()

        val serverNames = servers.map { it.name }
        // The spinner shows names only; the server listener looks the URL up again by name.
        serverAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, serverNames)
        serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        serverSpinner.adapter = serverAdapter

        // Setting the text here fills the URL at once instead of waiting for the server listener;
        // the listener then writes the same URL again for the selected position.
        if (servers.isNotEmpty()) {
            // Keep the server whose URL is already in the field (a saved account being reopened),
            // else select the first server, and set the URL
            val position = servers.indexOfFirst { it.url == serverInput.text.toString() }.coerceAtLeast(0)
            // Example: if the URL field holds the third server's URL, indexOfFirst gives 2. An
            // empty or unknown URL gives -1, which coerceAtLeast turns into 0, the first server.
            serverSpinner.setSelection(position)
            serverInput.setText(servers[position].url)
        } else {
            // If no servers, clear the URL field
            serverInput.setText("")
        }
    }

    // --- Credentials Handling ---

    private fun loadExistingCredentials() {
        // Returns null when nothing is stored, and the form then stays empty in create mode.
        val creds = credentialsManager.getCredentials()
        if (creds != null) {
            // Set radio button based on saved platform type
            val platformButtonId = if (creds.platformType == "MT4") R.id.radio_mt4 else R.id.radio_mt5
            // The platform listener is already set, so this runs updateUIForPlatform if the
            // checked button changes.
            platformTypeRadioGroup.check(platformButtonId)

            // Load common data
            accountIdInput.setText(creds.accountId)
            passwordInput.setText(creds.password)

            // Load platform-specific data
            if (creds.platformType == "MT4") {
                serverNameInput.setText(creds.serverName)
                // MT5 fields are hidden by updateUIForPlatform()
            } else { // Assumes MT5
                // Filled before the broker is selected, so updateServerOptions finds this URL in
                // the list and keeps its server selected instead of falling back to the first.
                serverInput.setText(creds.server) // Set the server URL

                usernameInput.setText(creds.username)

                // Try to find the broker/server combo that matches the saved URL
                val savedServerUrl = creds.server
                var foundMatch = false
                // Searches every broker's list for the saved URL. The first broker in iteration
                // order that has it wins, and mapOf keeps declaration order.
                for ((broker, servers) in brokerServerMap) {
                    val matchingServer = servers.find { it.url == savedServerUrl }
                    if (matchingServer != null) {
                        // Found the broker
                        val brokerPosition = brokerAdapter.getPosition(broker)
                        // getPosition returns -1 for a broker missing from brokerList; that broker
                        // is skipped and the search goes on.
                        if (brokerPosition >= 0) {
                            brokerSpinner.setSelection(brokerPosition)
                            // updateServerOptions, from updateUIForPlatform and the broker listener,
                            // fills the server spinner and keeps the server of the saved URL selected
                            foundMatch = true
                            break
                        }
                    }
                }
                // With no match, the broker spinner stays on the placeholder.
                if (!foundMatch) {
                    // If no specific broker/server match is found, just set the URL directly
                    serverInput.setText(savedServerUrl)
                }
            }
            // Changes the wording only; isEditMode, already set in onCreate, decides what a save
            // does.
            saveButton.text = "Update Settings"
            // The UI visibility (MT4/MT5 specific fields) is handled by updateUIForPlatform() called after this.
        }
    }

    private fun handleIntentExtras() {
        // A missing extras bundle and a missing key both count as false. The flag only shows a
        // hint and does not restrict the screen.
        val forceUpdate = intent.extras?.getBoolean("FORCE_UPDATE", false) ?: false
        if (forceUpdate) {
            Toast.makeText(this, "Please update your trading credentials to continue", Toast.LENGTH_LONG).show()
        }
    }

    private fun validateInputs(): Boolean {
        // Each mode checks only the fields it shows, so hidden fields are ignored even if they
        // hold text.
        val isMt4 = platformTypeRadioGroup.checkedRadioButtonId == R.id.radio_mt4
        val accountIdString = accountIdInput.text.toString().trim()
        // The password is trimmed here and again when saving or testing, so leading and trailing
        // spaces are dropped in every path.
        val password = passwordInput.text.toString().trim()

        if (isMt4) {
            val serverName = serverNameInput.text.toString().trim()

            if (accountIdString.isEmpty() || password.isEmpty() || serverName.isEmpty()) {
                Toast.makeText(this, "Login ID, Password, and Server Name are required for MT4", Toast.LENGTH_SHORT).show()
                return false
            }
        } else { // MT5
            val serverUrl = serverInput.text.toString().trim()

            if (serverUrl.isEmpty() || accountIdString.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Server URL, Login ID, and Password are required for MT5", Toast.LENGTH_SHORT).show()
                return false
            }

            // The placeholder means no broker was chosen, even if a URL was typed by hand.
            val selectedBroker = brokerSpinner.selectedItem.toString()
            if (selectedBroker == "Select broker...") {
                Toast.makeText(this, "Please select a broker for MT5", Toast.LENGTH_SHORT).show()
                return false
            }

            // Runs after the required-field check, so serverUrl is not empty here. On failure the
            // error is also shown on the field itself.
            if (!isValidServerOrUrl(serverUrl)) {
                Toast.makeText(this, "Please enter a valid server address or URL for MT5", Toast.LENGTH_SHORT).show()
                serverInput.error = "Invalid server/URL format"
                return false
            }
        }

        // Non-numeric account IDs get a soft warning instead of a hard failure
        if (accountIdString.toIntOrNull() == null) {
             // toIntOrNull fails for letters and also for numeric IDs above 2147483647, such as
             // 3000000000, so those IDs get this dialog too. Continue calls saveCredentials
             // directly; every other check has already passed by this point.
             AlertDialog.Builder(this)
                 .setTitle("Unusual Account ID")
                 .setMessage("The account ID you entered doesn't appear to be a standard MT numeric ID. Continue anyway?")
                 .setPositiveButton("Continue") { _, _ -> saveCredentials() }
                 .setNegativeButton("Edit") { dialog, _ -> dialog.dismiss() }
                 .show()
             return false // Prevent immediate save, let user decide via dialog
        }

        // Reached only when every check passed and the ID parsed as an Int.
        return true
    }

    private fun isValidServerOrUrl(input: String): Boolean {
        // Check if it's a URL format (https://, http://)
        if (input.startsWith("https://") || input.startsWith("http://")) {
            return Patterns.WEB_URL.matcher(input).matches()
        }

        // Check if it looks like a domain name (contains domain extension)
        if (input.contains(".")) {
            // Adding a scheme lets the same URL pattern check a host typed without one.
            return Patterns.WEB_URL.matcher("https://$input").matches()
        }

        // Otherwise accept a plain server name of at least 3 characters without spaces
        if (input.length >= 3 && !input.contains(" ")) {
            return true
        }

        return false
    }

    private fun saveCredentials() {
        progressBar.visibility = View.VISIBLE

        // Reads the platform again, because both the save button and the dialog's Continue button
        // lead here.
        val platformType = if (platformTypeRadioGroup.checkedRadioButtonId == R.id.radio_mt4) "MT4" else "MT5"
        val accountId = accountIdInput.text.toString().trim() // Treat as String
        val password = passwordInput.text.toString().trim()

        if (platformType == "MT4") {
            val serverName = serverNameInput.text.toString().trim()
            // MT4 stores the fixed web URL as the server and keeps the typed server name
            // separately. MT5 stores the typed or selected URL and leaves serverName empty.
            credentialsManager.saveCredentials(
                platformType = platformType,
                server = MT4_SERVER_URL, // Use fixed URL for MT4
                accountId = accountId,
                password = password,
                username = "", // Not used for MT4
                serverName = serverName
            )
        } else { // MT5
            val server = serverInput.text.toString().trim()
            val username = usernameInput.text.toString().trim()
            credentialsManager.saveCredentials(
                platformType = platformType,
                server = server,
                accountId = accountId,
                password = password,
                username = username,
                serverName = "" // Not used for MT5
            )
        }

        progressBar.visibility = View.GONE
        // isEditMode reflects the state when the screen opened, so a first save reports "saved"
        // and a save after reopening reports "updated".
        Toast.makeText(this,
            if (isEditMode) "Trading credentials updated" else "Trading credentials saved",
            Toast.LENGTH_SHORT).show()
        navigateNext()
    }

    private fun testConnection() {
        progressBar.visibility = View.VISIBLE

        // Builds credentials from the fields the same way saveCredentials does, but this method
        // never calls saveCredentials.
        val platformType = if (platformTypeRadioGroup.checkedRadioButtonId == R.id.radio_mt4) "MT4" else "MT5"
        val accountId = accountIdInput.text.toString().trim() // Treat as String
        val password = passwordInput.text.toString().trim()

        // Create a TradingCredentials object for testing
        val testCredentials = if (platformType == "MT4") {
            val serverName = serverNameInput.text.toString().trim()
            // The positional values match the MT4 save call: fixed URL, account ID, password,
            // empty username and the server name.
            TradingCredentials(
                "",
                platformType,
                MT4_SERVER_URL, // Use fixed URL for MT4
                accountId,
                password,
                "", // Username not used for MT4
                serverName,
                0L
            )
        } else { // MT5
            val server = serverInput.text.toString().trim()
            val username = usernameInput.text.toString().trim()
            TradingCredentials(
                "",
                platformType,
                server,
                accountId,
                password,
                username,
                "", // Server name not used for MT5
                0L
            )
        }

        // Use the test connection method
        // The callback comes on CredentialsManager's worker thread, so the views are updated on the UI thread.
        credentialsManager.testConnection(testCredentials) { success, message -> runOnUiThread {
            // Hidden for both outcomes once the callback arrives.
            progressBar.visibility = View.GONE

            if (success) {
                Toast.makeText(this, "Connection successful!", Toast.LENGTH_SHORT).show()
            } else {
                // The failure message from CredentialsManager is shown unchanged.
                AlertDialog.Builder(this)
                    .setTitle("Connection Failed")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
            }
        } }
    }

    // --- Navigation and Menu ---

    private fun navigateNext() {
        // First-time setup: after a save, MainActivity starts in a new task.
        if (!isEditMode) {
            // If this is the initial setup, navigate to MainActivity
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes this activity and everything under it, so
            // back from MainActivity does not return to setup.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            // If editing from settings, just finish with a success result
            setResult(Activity.RESULT_OK)
            // Returns RESULT_OK so the screen that opened this one can tell a save happened.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar Up button follows the same rule as onBackPressed: during first-time
            // setup it asks before leaving, and in edit mode it closes the screen without setting
            // a result.
            android.R.id.home -> {
                // Handle back button in action bar
                if (!isEditMode) {
                    // finishAffinity closes this activity and the ones below it in the task,
                    // leaving setup without saving.
                    AlertDialog.Builder(this)
                        .setTitle("Exit Setup")
                        .setMessage("Trading credentials are required to use the app. Exit anyway?")
                        .setPositiveButton("Exit") { _, _ -> finishAffinity() }
                        .setNegativeButton("Stay", null)
                        .show()
                } else {
                    finish()
                }
                return true
            }
        }
        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Uses the same confirm-before-exit rule as the Up button, so back during first-time setup
     * always shows the prompt.
     */
    override fun onBackPressed() {
        // Handle system back button/gesture
        if (!isEditMode) {
            AlertDialog.Builder(this)
                .setTitle("Exit Setup")
                .setMessage("Trading credentials are required to use the app. Exit anyway?")
                .setPositiveButton("Exit") { _, _ -> finishAffinity() }
                .setNegativeButton("Stay", null)
                .show()
        } else {
            // In edit mode the default back finishes the screen; no result is set, so the caller
            // gets RESULT_CANCELED rather than RESULT_OK.
            super.onBackPressed()
        }
    }
}
