/*
 * Shows the active licence's product, the trading account and the signal service's state, and
 * starts or stops that service. onCreate builds the view binding and the licence, credential and
 * API helpers, wires the buttons and the service's signal listener, then handles the launching
 * intent and starts an asynchronous product load. loadProductDetails fetches on the IO dispatcher
 * and hands the result, back on the main thread, to the apply and refresh functions, which fill
 * the public product fields. Later button taps and service starts read those fields as they stand
 * at that moment. The coroutine scope and the listener last only until onDestroy.
 */
package com.velmeza.itrade

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velmeza.itrade.api.ApiService
import com.velmeza.itrade.api.ProductDetails
import com.velmeza.itrade.databinding.ActivityMainBinding
import com.velmeza.itrade.services.FloatingIconService
import com.velmeza.itrade.services.SignalListenerService
import com.velmeza.itrade.utils.CredentialsManager
import com.velmeza.itrade.utils.LicenseValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call

/**
 * The dashboard. The Apply*, LoadProduct* and RefreshAfter* files beside it extend this class and
 * read the product fields and views below, so those stay visible to them.
 */
class MainActivity : AppCompatActivity() {

    val TAG = "MainActivity"

    /**
     * Set in onCreate; every view getter below reads it, so none of them may be used before
     * onCreate runs.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var licenseValidator: LicenseValidator
    private lateinit var credentialsManager: CredentialsManager
    private lateinit var apiService: ApiService

    // Product data, filled by applyLoadedProductDetails / applyFetchedProductDetails
    var productId = 0
    var productName: String? = null
    var productDescription: String? = null
    var productImageUrl: String? = null
    var productLogoUrl: String? = null
    var productPlatform = "MT5"
    var productImagePath: String? = null
    var productLogoPath: String? = null
    /**
     * Replaced by each signal the service reports; shown in the popup and handed to the floating
     * icon when it starts.
     */
    private var lastSignal = "No signals yet"

    val robotName get() = binding.robotName
    val appTitle get() = binding.appTitle
    val strategyBadge get() = binding.strategyBadge
    val performanceProgress get() = binding.performanceProgress
    val performancePercentage get() = binding.performancePercentage
    val robotPerformanceProgress get() = binding.robotPerformanceProgress
    val robotPerformancePercentage get() = binding.robotPerformancePercentage

    /**
     * Main-dispatched so launched code can touch views; the Job lets onDestroy cancel every load
     * at once.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())

    // ManageLicensesActivity answers RESULT_OK when the licences changed: load the active one's product.
    private val manageLicensesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) loadProductDetails()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // LicenseValidator reads SharedPreferences as soon as it is built, which an Activity can
        // only do once it is attached, so the helpers are created here rather than as fields.
        licenseValidator = LicenseValidator(this)
        credentialsManager = CredentialsManager(this)
        apiService = ApiService.create(this)
        // Shown until the server's product arrives; the apply functions keep it if the server sends no name.
        productName = licenseValidator.getProductName()

        setupButtons()
        // The service calls back on its own threads, so the popup is updated on the UI thread.
        SignalListenerService.setSignalUpdateListener { info ->
            runOnUiThread {
                lastSignal = info
                updateStatusPopup()
            }
        }
        updateServiceStatus()
        // An auto_start intent starts the service here, before the product load below, so that
        // first start carries productId 0 and the name taken from the licence.
        handleIntent(intent)
        loadProductDetails()
    }

    /**
     * Runs when the activity is launched again while it exists; setIntent makes getIntent return
     * the newer intent, and handleIntent hides the popup again for any intent that is not
     * SHOW_DETAILS.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Also runs right after onCreate, so on first launch this refresh happens before the
     * asynchronous product load has completed.
     */
    override fun onResume() {
        super.onResume()
        // The service may have been stopped and the credentials edited while another screen was shown.
        refreshAfterLoadProductDetails()
        updateServiceStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is set on the service class, not on an instance, and its lambda captures
        // this activity, so it is cleared here to stop the service calling into a destroyed
        // screen.
        SignalListenerService.removeSignalUpdateListener()
        // Cancelling keeps pending loads from applying details to views that no longer exist.
        coroutineScope.cancel()
    }

    private fun setupButtons() {
        binding.startButton.setOnClickListener { startSignalService() }
        binding.stopButton.setOnClickListener { stopSignalService() }
        binding.popupStopButton.setOnClickListener { stopSignalService() }
        binding.popupViewButton.setOnClickListener {
            startActivity(Intent(this, TradingActivity::class.java))
        }
        binding.robotConfigureButton.setOnClickListener {
            // Extras are the values at tap time; before any product load productId is 0 and the
            // image path is null.
            startActivity(Intent(this, SymbolsActivity::class.java).apply {
                putExtra("PRODUCT_ID", productId)
                putExtra("API_CODE", licenseValidator.getApiCode())
                putExtra("LICENSE_KEY", licenseValidator.getLicenseKey())
                putExtra("PRODUCT_IMAGE", productImagePath)
                putExtra("PRODUCT_NAME", productName)
            })
        }
        binding.configureButton.setOnClickListener {
            startActivity(Intent(this, CredentialsActivity::class.java))
        }
        binding.manageLicensesButton.setOnClickListener {
            manageLicensesLauncher.launch(Intent(this, ManageLicensesActivity::class.java))
        }
        binding.floatingStatusIcon.setOnClickListener {
            // Without the overlay permission the first tap only opens this app's settings page;
            // the icon starts on a later tap once access is granted.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Allow display over other apps, then tap again", Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            } else {
                // Falls back to "Trading Robot" when no product name is known, the same default
                // the popup uses.
                FloatingIconService.start(this, productName ?: "Trading Robot", productImagePath, productPlatform, lastSignal)
            }
        }
    }

    /**
     * "auto_start" comes from NotificationActionReceiver after boot; SHOW_DETAILS from the service's
     * notification, the receiver and the floating icon.
     */
    private fun handleIntent(intent: Intent) {
        // auto_start defaults to false, so ordinary launches never start the service.
        if (intent.getBooleanExtra("auto_start", false)) {
            Log.d(TAG, "Auto start requested")
            startSignalService()
        }
        val showDetails = intent.action == SignalListenerService.ACTION_SHOW_DETAILS
        // Set on every intent, so the card stays hidden unless this intent asks for details.
        binding.statusPopupCard.visibility = if (showDetails) View.VISIBLE else View.GONE
        if (showDetails) updateStatusPopup()
    }

    /**
     * By API code, else by licence key, else by the product id an earlier load gave.
     */
    private fun loadProductDetails() {
        // Both are read on the main thread before launching, from the active licence.
        val apiCode = licenseValidator.getApiCode()
        val licenseKey = licenseValidator.getLicenseKey()
        coroutineScope.launch {
            try {
                // Only the first non-empty source is used: with both an API code and a licence key
                // stored, only the API code endpoint is called. Each branch feeds its own apply
                // and refresh pair, which run on the main thread once request returns.
                val details = when {
                    !apiCode.isNullOrEmpty() -> request { apiService.getProductDetailsByApiCode(apiCode) }.also {
                        applyLoadedProductDetails(it)
                        refreshAfterLoadProductDetailsByApiCode()
                    }
                    !licenseKey.isNullOrEmpty() -> request { apiService.getProductDetails(licenseKey) }.also {
                        applyLoadedProductDetails(it)
                        refreshAfterLoadProductDetailsByLicense()
                    }
                    // productId only exceeds 0 after an earlier load set it, so this branch is
                    // reached on a later reload, for example after the active licence was removed
                    // and neither an API code nor a key is left.
                    productId > 0 -> request { apiService.getProductById(productId) }.also {
                        applyFetchedProductDetails(it)
                        refreshAfterFetchProductDetails()
                    }
                    else -> {
                        Log.e(TAG, "No API code, license key or product ID to load the product")
                        null
                    }
                }
                // details is null on the else branch and when a request gave no body.
                val signalPerformance = details?.signalPerformance
                val robotPerformance = details?.robotPerformance
                // Both figures are needed: a product reporting signal 72 and robot null leaves the
                // performance views as they were.
                if (signalPerformance != null && robotPerformance != null) {
                    applyPerformanceData(signalPerformance, robotPerformance)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading product details: ${e.message}", e)
                Toast.makeText(this@MainActivity, "Failed to load product details", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Takes a lambda rather than a Call so each use builds a fresh Call, since a Retrofit Call can
     * be executed once; execute blocks, hence the IO dispatcher.
     */
    private suspend fun request(call: () -> Call<ProductDetails>): ProductDetails? = withContext(Dispatchers.IO) {
        val response = call().execute()
        if (!response.isSuccessful) Log.e(TAG, "Product request failed: ${response.code()}")
        // On a non-2xx reply body() is null, so callers get null after the logged code rather than
        // an exception.
        response.body()
    }

    /**
     * ImageUtils resolves relative server paths itself, so a path is only trimmed; blank means none.
     */
    fun constructImagePath(image: String?): String? = image?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The image and the logo load one after the other; each view falls back to the default robot
     * drawable when its bitmap is null, and both robot icons show the same image.
     */
    suspend fun loadProductImages() {
        val image = loadProductImageBitmap()
        val logo = loadProductLogoBitmap()
        listOf(binding.robotIcon, binding.popupRobotIcon).forEach { view ->
            if (image != null) view.setImageBitmap(image) else view.setImageResource(R.drawable.default_robot_icon)
        }
        if (logo != null) binding.appLogo.setImageBitmap(logo) else binding.appLogo.setImageResource(R.drawable.default_robot_icon)
    }

    fun updateAccountInfo() {
        val credentials = credentialsManager.getCredentials()
        // An empty serverName falls back to the server URL, so an account without a server name
        // shows its URL after the @.
        binding.accountInfo.text = if (credentials != null) {
            "${credentials.platformType} ${credentials.accountId} @ ${credentials.serverName.ifEmpty { credentials.server }}"
        } else {
            "No trading account configured"
        }
    }

    fun updateStatusPopup() {
        binding.popupRobotName.text = productName ?: "Trading Robot"
        // Asks ActivityManager on each call rather than tracking starts and stops, so a service
        // stopped elsewhere still reads as Stopped.
        binding.popupStatus.text = if (isServiceRunning(SignalListenerService::class.java)) "Running" else "Stopped"
        binding.popupLastSignal.text = lastSignal
    }

    @Suppress("DEPRECATION")
    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Since API 26 this lists only the app's own services, which is all that is asked here.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    fun updateServiceStatus() {
        val running = isServiceRunning(SignalListenerService::class.java)
        binding.robotStatus.text = if (running) "Running" else "Stopped"
        // The two buttons are always opposite: a running service can only be stopped, a stopped
        // one only started.
        binding.startButton.isEnabled = !running
        binding.stopButton.isEnabled = running
    }

    private fun startSignalService() {
        // Android 13+ shows the signal and service notifications only with this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous; the service is started below in this same call, before
            // the user answers.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // The service receives the product fields as they are now; later product loads do not
        // reach a running service through this intent.
        val intent = Intent(this, SignalListenerService::class.java).apply {
            putExtra("API_CODE", licenseValidator.getApiCode())
            putExtra("PRODUCT_ID", productId)
            putExtra("PRODUCT_NAME", productName)
            putExtra("PRODUCT_DESCRIPTION", productDescription)
            putExtra("PRODUCT_IMAGE", productImagePath)
            putExtra("PRODUCT_LOGO", productLogoPath)
        }
        // Allows the start even when the app is not in the foreground, as after an auto_start; the
        // service must then call startForeground within a few seconds.
        ContextCompat.startForegroundService(this, intent)
        Log.d(TAG, "Signal service started for $productName")
        Toast.makeText(this, R.string.service_started, Toast.LENGTH_SHORT).show()
        // Refreshes both status views so the buttons and the popup follow the new state.
        updateServiceStatus()
        updateStatusPopup()
    }

    private fun stopSignalService() {
        // stopService changes nothing when the service is not running, so the stop buttons can be
        // tapped in either state.
        stopService(Intent(this, SignalListenerService::class.java))
        Log.d(TAG, "Signal service stopped")
        Toast.makeText(this, R.string.service_stopped, Toast.LENGTH_SHORT).show()
        updateServiceStatus()
        updateStatusPopup()
    }
}
