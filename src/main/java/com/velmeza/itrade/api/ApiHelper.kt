/*
 * Wraps a Retrofit-backed service in suspend functions that run each blocking call on the IO
 * dispatcher and turn every outcome into an ApiResponse. Each public method builds a call on the
 * shared apiService, executes it synchronously, and then maps the result. A body with success set
 * becomes ApiResponse.Success, a body-level failure becomes an error message, an HTTP failure
 * becomes an error carrying the status code, and a thrown exception becomes a "Network error"
 * message. validateLicense is the only method here that writes state, storing the key and any
 * returned API code through ApiService's static setters. The three symbol lookups share
 * handleSymbolsResponse for their mapping.
 */
package com.velmeza.itrade.api

import android.content.Context
import android.util.Log

import com.velmeza.itrade.models.SymbolsResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

class ApiHelper(private val context: Context) {
    /**
     * Built once when the helper is constructed, so every method below shares the same service
     * instance.
     */
    private val apiService = ApiService.create(context, true)

    /**
     * Validates a license key
     */
    suspend fun validateLicense(licenseKey: String): ApiResponse {
        // Switching to Dispatchers.IO lets the synchronous execute() call block an IO worker
        // instead of the coroutine's calling thread.
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Validating license")

                // The device id comes from ApiService's static accessor and is sent with the key.
                val deviceId = ApiService.getDeviceId()
                val call = apiService.validateLicense(
                    licenseKey = licenseKey,
                    deviceId = deviceId
                )
                // execute() runs the request on this thread; connection or parsing failures throw
                // and end up in the catch below.
                val response = call.execute()

                if (response.isSuccessful) {
                    val licenseResponse = response.body()

                    // A 2xx response alone is not enough: a null body or success=false both fall
                    // to the else branch.
                    if (licenseResponse != null && licenseResponse.success) {
                        Log.d(TAG, "License validation successful: ${licenseResponse.productName}")

                        // Save the license key
                        ApiService.setLicenseKey(licenseKey)

                        // Save the API code as API key, if one was returned
                        licenseResponse.apiCode?.let {
                            ApiService.setApiKey(it)
                        }

                        // Success wraps the whole license response, so callers read fields such as
                        // productName or apiCode from it.
                        ApiResponse.Success(licenseResponse)
                    } else {
                        // For example, a 200 whose body has success=false and no error yields
                        // "Unknown error occurred" with no status code, because the HTTP layer
                        // succeeded.
                        val error = licenseResponse?.error ?: "Unknown error occurred"
                        Log.e(TAG, "License validation error: $error")
                        ApiResponse.Error(error)
                    }
                } else {
                    // A 404 with message "Not Found" gives "Server error: 404 - Not Found", and
                    // the code is passed separately as the second argument.
                    val errorMsg = "Server error: ${response.code()} - ${response.message()}"
                    Log.e(TAG, errorMsg)
                    ApiResponse.Error(errorMsg, response.code())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception validating license: ${e.message}", e)
                // When the exception has no message, the template produces "Network error: null".
                ApiResponse.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * Gets product images using the API code
     */
    suspend fun getProductImagesByApiCode(apiCode: String): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Getting product images for API code")

                // Follows the same mapping as validateLicense but saves nothing.
                val call = apiService.getProductImagesByApiCode(apiCode)
                val response = call.execute()

                if (response.isSuccessful) {
                    val imagesResponse = response.body()

                    if (imagesResponse != null && imagesResponse.success) {
                        Log.d(TAG, "Successfully retrieved product images: ${imagesResponse.productName}")
                        ApiResponse.Success(imagesResponse)
                    } else {
                        val error = imagesResponse?.error ?: "Unknown error occurred"
                        Log.e(TAG, "API error: $error")
                        ApiResponse.Error(error)
                    }
                } else {
                    val errorMsg = "Server error: ${response.code()} - ${response.message()}"
                    Log.e(TAG, errorMsg)
                    ApiResponse.Error(errorMsg, response.code())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting product images: ${e.message}", e)
                ApiResponse.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * Gets product images using the license key
     */
    suspend fun getProductImagesByLicense(licenseKey: String): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Getting product images for license")

                // Looks up by license key through the service's getProductImages call.
                val call = apiService.getProductImages(licenseKey)
                val response = call.execute()

                if (response.isSuccessful) {
                    val imagesResponse = response.body()

                    if (imagesResponse != null && imagesResponse.success) {
                        Log.d(TAG, "Successfully retrieved product images: ${imagesResponse.productName}")
                        ApiResponse.Success(imagesResponse)
                    } else {
                        val error = imagesResponse?.error ?: "Unknown error occurred"
                        Log.e(TAG, "API error: $error")
                        ApiResponse.Error(error)
                    }
                } else {
                    val errorMsg = "Server error: ${response.code()} - ${response.message()}"
                    Log.e(TAG, errorMsg)
                    ApiResponse.Error(errorMsg, response.code())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting product images: ${e.message}", e)
                ApiResponse.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * Gets product images using the product ID directly
     */
    suspend fun getProductImagesById(productId: Int): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Getting product images for product ID: $productId")

                // Looks up by numeric product id; the id appears in the log line, unlike the key
                // and code variants.
                val call = apiService.getProductImagesById(productId)
                val response = call.execute()

                if (response.isSuccessful) {
                    val imagesResponse = response.body()

                    if (imagesResponse != null && imagesResponse.success) {
                        Log.d(TAG, "Successfully retrieved product images: ${imagesResponse.productName}")
                        ApiResponse.Success(imagesResponse)
                    } else {
                        val error = imagesResponse?.error ?: "Unknown error occurred"
                        Log.e(TAG, "API error: $error")
                        ApiResponse.Error(error)
                    }
                } else {
                    val errorMsg = "Server error: ${response.code()} - ${response.message()}"
                    Log.e(TAG, errorMsg)
                    ApiResponse.Error(errorMsg, response.code())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting product images: ${e.message}", e)
                ApiResponse.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * Unlike the other fetches, this method never checks isSuccessful. Retrofit returns a null
     * body for non-2xx responses, so an HTTP failure surfaces as "Unknown error" with no status
     * code.
     */
    suspend fun getSignalsByApiCode(apiCode: String): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Getting signals for API code")

                val response = apiService.getSignals(apiCode)
                    .execute()
                    .body()

                // The safe call treats a null body and success=false alike.
                if (response?.success == true) {
                    Log.d(TAG, "Successfully fetched ${response.signals.size} signals: ${response.signals.joinToString { it.symbol }}")
                    // Success carries only the signals list, not the whole response object as the
                    // other methods do.
                    ApiResponse.Success(response.signals)
                } else {
                    ApiResponse.Error(response?.error ?: "Unknown error")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting signals by API code: ${e.message}", e)
                ApiResponse.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * Handle the symbols API response
     */
    private fun handleSymbolsResponse(response: Response<SymbolsResponse>): ApiResponse {
        // Distinguishes three failures: an HTTP error with its code, an empty body, and a body
        // reporting failure.
        return if (response.isSuccessful) {
            val symbolsResponse = response.body()

            if (symbolsResponse != null) {
                if (symbolsResponse.success) {
                    // For symbols named A and B, the log shows "A, B"; the text is used only for
                    // logging.
                    val symbolsText = symbolsResponse.symbols.map { it.name }.joinToString(", ")
                    Log.d(TAG, "Successfully fetched ${symbolsResponse.symbols.size} symbols: $symbolsText")
                    ApiResponse.Success(symbolsResponse)
                } else {
                    Log.e(TAG, "API returned error: ${symbolsResponse.error}")
                    // The server's error is prefixed with "API error: ". A null error renders as
                    // "API error: null".
                    ApiResponse.Error("API error: ${symbolsResponse.error}")
                }
            } else {
                Log.e(TAG, "Empty symbols response")
                ApiResponse.Error("Empty response")
            }
        } else {
            Log.e(TAG, "Error fetching symbols: ${response.code()} - ${response.message()}")
            // The message holds only the status code, for example "API error: 500", and the code
            // is passed as well.
            ApiResponse.Error("API error: ${response.code()}", response.code())
        }
    }

    suspend fun getSymbolsByApiCode(apiCode: String): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Getting symbols for API code")
                val call = apiService.getSymbolsByApiCode(apiCode)
                val response = call.execute()
                // Mapping runs inside the try, so an exception thrown while reading the body is
                // also reported as a network error.
                handleSymbolsResponse(response)
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting symbols by API code: ${e.message}", e)
                ApiResponse.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * Get symbols using license key
     */
    suspend fun getSymbolsByLicense(licenseKey: String): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Getting symbols for license")
                // Same flow as the API-code lookup, keyed by license instead.
                val call = apiService.getSymbolsByLicense(licenseKey)
                val response = call.execute()
                handleSymbolsResponse(response)
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting symbols by license: ${e.message}", e)
                ApiResponse.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * Get symbols using product ID
     */
    suspend fun getSymbolsByProductId(productId: Int): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Getting symbols for product ID: $productId")
                // Same flow again, keyed by product id.
                val call = apiService.getSymbolsByProductId(productId)
                val response = call.execute()
                handleSymbolsResponse(response)
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting symbols by product ID: ${e.message}", e)
                ApiResponse.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * TAG labels every log line written by this helper.
     */
    companion object {
        private const val TAG = "ApiHelper"
    }
}
