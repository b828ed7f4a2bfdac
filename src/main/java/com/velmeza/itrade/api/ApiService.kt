/*
 * Declares the Retrofit endpoints of the trading backend and, in its companion, keeps process-wide
 * credentials, the device ID and one shared OkHttp client. create() builds that client with three
 * interceptors (HTTP logging, an auth interceptor that stamps User-Agent, device ID and optional
 * bearer token, and an error logger) and returns a Retrofit proxy bound to it. post() reuses the
 * same client for raw JSON POSTs, so create() must run first. Setters change companion state that
 * interceptors read at send time, so a token set after create() still applies.
 */
package com.velmeza.itrade.api

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.velmeza.itrade.models.SymbolsResponse
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Most data calls hit one script and choose the operation through the endpoint query value, which
 * each method fills by default.
 */
interface ApiService {

    companion object {
        // All endpoints below are relative to this base URL.
        private const val BASE_URL = "https://trading.example/api/"

        /**
         * Prepended to authToken, so a token abc is sent as Authorization: Bearer abc.
         */
        private const val AUTH_TOKEN_PREFIX = "Bearer "
        private const val APP_VERSION = "1.0.0"
        private const val TAG = "ApiService"

        /**
         * Credentials live only in these companion fields, so every service instance shares them
         * and they vanish when the process ends.
         */
        private var apiKey: String = ""

        private var licenseKey: String = ""
        private var deviceId: String = ""
        /**
         * Null means no Authorization header; any non-null value, even empty, is sent and makes
         * hasAuthentication() true.
         */
        private var authToken: String? = null
        /**
         * Assigned only by create(); post() before any create() throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var okHttpClient: OkHttpClient
        /**
         * Read by the auth interceptor on each response, so the latest create() decides
         * response-body logging for all services.
         */
        private var isDebug: Boolean = false

        fun setApiKey(key: String) {
            // Only the first five characters are logged; a three-character key is logged whole.
            Log.d(TAG, "Setting API key: ${key.take(5)}***")
            apiKey = key
        }

        fun getApiKey(): String = apiKey

        fun setLicenseKey(key: String) {
            Log.d(TAG, "Setting license key: ${key.take(5)}***")
            licenseKey = key
        }

        fun getLicenseKey(): String = licenseKey

        fun setDeviceId(id: String) {
            Log.d(TAG, "Setting device ID: ${id.take(8)}***")
            deviceId = id
        }

        // Method to ensure deviceId is properly set
        fun getDeviceId(): String {
            // An empty ID, including one passed to setDeviceId(""), is replaced by a random UUID
            // on the next read and then stays fixed until set again.
            if (deviceId.isEmpty()) {
                // Generate a random device ID if not set
                deviceId = UUID.randomUUID().toString()
                Log.d(TAG, "Generated new device ID: ${deviceId.take(8)}***")
            }
            return deviceId
        }

        fun setAuthToken(token: String?) {
            authToken = token
            Log.d(TAG, "Auth token ${if (token != null) "set" else "cleared"}")
        }

        /**
         * Convenience method to perform POST requests
         */
        fun post(url: String, jsonBody: String): String {
            // Logs and rethrows the original exception; a non-2xx reply is not an exception, so
            // its body is returned like a success.
            return try {
                val mediaType = "application/json".toMediaTypeOrNull()
                val requestBody = jsonBody.toRequestBody(mediaType)

                // url must be absolute because Retrofit's base URL is not applied; the auth
                // interceptor sets these headers again, and header() replaces rather than
                // duplicates them.
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "TradeClient-AndroidApp/$APP_VERSION")
                    .header("X-Device-ID", getDeviceId())
                    .apply {
                        if (authToken != null) header("Authorization", "$AUTH_TOKEN_PREFIX$authToken")
                    }
                    .build()

                // execute() blocks the calling thread and reads the whole body into a String; a
                // missing body becomes an exception caught below.
                okHttpClient.newCall(request).execute().body?.string() ?: throw Exception("Empty response body")
            } catch (e: Exception) {
                Log.e(TAG, "POST request failed: ${e.message}", e)
                throw e
            }
        }

        /**
         * True if any one credential is present, for example only a license key set.
         */
        fun hasAuthentication(): Boolean = apiKey.isNotEmpty() || licenseKey.isNotEmpty() || authToken != null

        /**
         * deviceId is kept, so the device keeps its ID after credentials are cleared.
         */
        fun clearCredentials() {
            apiKey = ""
            licenseKey = ""
            authToken = null
            Log.d(TAG, "Cleared all API credentials")
        }

        /**
         * Every call replaces the client used by post() and the debug flag that every service's
         * auth interceptor reads.
         */
        fun create(context: Context, debugMode: Boolean = false): ApiService {
            // Must be set before the logging interceptor is built, because its level is fixed from
            // this flag at build time.
            isDebug = debugMode

            // A JVM system property, when present, overrides the default; Retrofit requires the
            // URL to end with a slash.
            val baseUrl = System.getProperty("itrade.base_url", BASE_URL)
            Log.d(TAG, "Using base URL: $baseUrl")

            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

            val loggingInterceptor = HttpLoggingInterceptor { message -> Log.d(TAG, "HTTP Log: $message") }.apply {
                level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            }

            // Interceptors run in the order added: the logger sees the request before auth headers
            // exist, and the error interceptor sees the final request and gets the response first
            // on the way back.
            okHttpClient = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).addInterceptor(loggingInterceptor).addInterceptor(createAuthInterceptor(context)).addInterceptor(createErrorInterceptor()).build()

            val retrofit = Retrofit.Builder().baseUrl(baseUrl)
                .client(okHttpClient).addConverterFactory(GsonConverterFactory.create(gson)).build()

            return retrofit.create(ApiService::class.java)
        }

        /**
         * Runs for every Retrofit call and every post(); header() overwrites any same-named header
         * the caller set.
         */
        private fun createAuthInterceptor(context: Context): Interceptor = Interceptor { chain ->
            val originalRequest = chain.request()
            val requestBuilder =
                originalRequest.newBuilder().header("Content-Type", "application/json").header("User-Agent", "TradeClient-AndroidApp/$APP_VERSION").header("X-Device-ID", getDeviceId()) // Use the getter to ensure not empty

            // Add authorization if token exists
            if (authToken != null) {
                requestBuilder.header("Authorization", "$AUTH_TOKEN_PREFIX$authToken")
            }

            val modifiedRequest = requestBuilder.build()
            Log.d(TAG, "Request URL: ${modifiedRequest.url}")
            // The bearer token is kept out of the log
            Log.d(TAG, "Request Headers: ${modifiedRequest.headers.newBuilder().removeAll("Authorization").build()}")
            Log.d(TAG, "Request Method: ${modifiedRequest.method}")

            // Passes the request on to the error interceptor and then the network; exceptions
            // propagate unchanged.
            val response = chain.proceed(modifiedRequest)
            Log.d(TAG, "Response Code: ${response.code}")
            Log.d(TAG, "Response Message: ${response.message}")
            // peekBody copies without consuming, so the converter can still read the body;
            // Long.MAX_VALUE buffers the whole body in memory.
            if (isDebug) Log.d(TAG, "Response Body: ${response.peekBody(Long.MAX_VALUE).string()}")

            response
        }

        private fun createErrorInterceptor(): Interceptor = Interceptor { chain ->
            val request = chain.request()
            try {
                val response = chain.proceed(request)
                // Non-2xx responses are only logged and still returned, so callers see an
                // unsuccessful response rather than an exception.
                if (!response.isSuccessful) {
                    Log.e(TAG, "API request failed: ${response.code} - ${response.message}")
                    Log.e(TAG, "Error Response Body: ${response.peekBody(Long.MAX_VALUE).string()}")
                }
                response
            } catch (e: Exception) {
                // Only exceptions from proceed reach here; rethrowing lets OkHttp report the
                // failure to the caller.
                Log.e(TAG, "Network error: ${e.message}", e)
                throw e
            }
        }
    }

    /**
     * The three symbol lookups differ only in the key sent: product ID, API code or license key.
     */
    @GET("trading_api.php")
    fun getSymbolsByProductId(@Query("product_id") productId: Int, @Query("endpoint") endpoint: String = "get_symbols"): Call<SymbolsResponse>

    @GET("trading_api.php")
    fun getSymbolsByApiCode(@Query("api_code") apiCode: String, @Query("endpoint") endpoint: String = "get_symbols"): Call<SymbolsResponse>

    @GET("trading_api.php")
    fun getSymbolsByLicense(@Query("licenseKey") licenseKey: String, @Query("endpoint") endpoint: String = "get_symbols"): Call<SymbolsResponse>

    /**
     * The device_id default calls getDeviceId() when the call is made, which may generate and
     * store a new ID.
     */
    @GET("trading_api.php")
    fun validateLicense(@Query("licenseKey") licenseKey: String, @Query("endpoint") endpoint: String = "validate_license", @Query("device_id") deviceId: String = ApiService.getDeviceId()): Call<LicenseResponse>

    @GET("trading_api.php")
    fun getProductDetails(@Query("licenseKey") licenseKey: String, @Query("endpoint") endpoint: String = "get_product_details"): Call<ProductDetails>

    @GET("trading_api.php")
    fun getProductDetailsByApiCode(@Query("api_code") apiCode: String, @Query("endpoint") endpoint: String = "get_product_by_apicode"): Call<ProductDetails>

    @GET("trading_api.php")
    fun getProductById(@Query("product_id") productId: Int, @Query("endpoint") endpoint: String = "get_product_by_id"): Call<ProductDetails>

    // Image API endpoints
    @GET("trading_api.php")
    fun getProductImages(@Query("license_key") licenseKey: String, @Query("endpoint") endpoint: String = "get_product_images", @Query("image_type") imageType: String = "all"): Call<ProductImagesResponse>

    @GET("trading_api.php")
    fun getProductImagesByApiCode(@Query("api_code") apiCode: String, @Query("endpoint") endpoint: String = "get_product_images", @Query("image_type") imageType: String = "all"): Call<ProductImagesResponse>

    @GET("trading_api.php")
    fun getProductImagesById(@Query("product_id") productId: Int, @Query("endpoint") endpoint: String = "get_product_images", @Query("image_type") imageType: String = "all"): Call<ProductImagesResponse>

    @GET("check_subscription.php")
    fun checkSubscriptionStatus(@Query("user_id") userId: Int, @Query("api_key") apiKey: String = "YOUR_API_KEY")
                : Call<SubscriptionStatusResponse>

    // signals.php endpoints, authenticated by API key or license key
    @GET("signals.php")
    fun getSignals(@Query("apiKey") apiKey: String): Call<SignalsResponse>

    /**
     * The four signal calls differ only in which credential is sent and whether a symbol filter is
     * added.
     */
    @GET("signals.php")
    fun getSignalsByLicense(@Query("licenseKey") licenseKey: String): Call<SignalsResponse>

    @GET("signals.php")
    fun getSignalsBySymbol(@Query("apiKey") apiKey: String, @Query("symbol") symbol: String): Call<SignalsResponse>

    @GET("signals.php")
    fun getSignalsBySymbolAndLicense(@Query("licenseKey") licenseKey: String, @Query("symbol") symbol: String): Call<SignalsResponse>

    /**
     * The request object is sent as a JSON body through the Gson converter built in create().
     */
    @POST("update_subscription.php")
    fun updateSubscription(@Body request: SubscriptionRequest): Call<SubscriptionResponse>

    @POST("register_user.php")
    fun registerUser(@Body request: RegisterRequest): Call<RegisterResponse>
}
