/*
 * Keeps a JSON map from licence key to the product name, expiry and API code the server reported,
 * and separately the key of the active licence, both in one private SharedPreferences file.
 * validateLicense blocks on the server check and adds the key to the map; setActiveLicense then
 * picks which entry the getters read. Every getter re-reads and re-parses the stored JSON, so
 * instances over the same context see each other's writes. isSubscriptionActive is separate: it
 * asks the server about the stored user and answers through a callback.
 */
package com.velmeza.itrade.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velmeza.itrade.api.ApiHelper
import com.velmeza.itrade.api.ApiResponse
import com.velmeza.itrade.api.ApiService
import com.velmeza.itrade.api.LicenseResponse
import com.velmeza.itrade.api.SubscriptionStatusResponse
import kotlinx.coroutines.runBlocking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Validates licence keys with the server and keeps the validated licences and the active one
 */
class LicenseValidator(private val context: Context) {
    private val TAG = "LicenseValidator"
    private val PREFS_NAME = "license_preferences"
    private val LICENSES_KEY = "licenses"
    private val ACTIVE_LICENSE_KEY = "active_license_key"

    /**
     * Shared with every other LicenseValidator in the process, since Android caches preferences
     * per file name.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /** What the server reported for a validated licence; expiryDate in epoch ms, <= 0 means none. */
    private data class LicenseDetails(val productName: String, val expiryDate: Long, val apiCode: String?)

    /** Asks the server; blocks, so call it off the main thread. Only a confirmed licence is stored. */
    fun validateLicense(licenseKey: String): Boolean {
        // A result that is not Success, or whose data is not a LicenseResponse, is treated like a
        // refusal below.
        val result = runBlocking { ApiHelper(context).validateLicense(licenseKey) }
        val response = (result as? ApiResponse.Success<*>)?.data as? LicenseResponse
        if (response == null || !response.success) {
            // Only the first five characters of the key reach the log.
            Log.w(TAG, "License ${licenseKey.take(5)}*** not valid: ${(result as? ApiResponse.Error)?.message}")
            return false
        }
        // A missing product name becomes "Unknown" and a missing expiry becomes 0, which
        // isLicenseValid reads as never expiring.
        val details = LicenseDetails(response.productName ?: "Unknown", response.expiryDate?.time ?: 0L, response.apiCode)
        // Storing a key that is already present replaces its details, so revalidating refreshes
        // the expiry; the active key is not changed here.
        saveAllDetails(getAllDetails() + (licenseKey to details))
        Log.d(TAG, "License ${licenseKey.take(5)}*** validated for ${details.productName}")
        return true
    }

    /** Makes a validated key the active licence. */
    fun saveLicense(licenseKey: String) = setActiveLicense(licenseKey)

    fun setActiveLicense(licenseKey: String) {
        Log.d(TAG, "Setting active license: ${licenseKey.take(5)}***")
        sharedPreferences.edit().putString(ACTIVE_LICENSE_KEY, licenseKey).apply()
    }

    /** Drops the licence; removing the active one leaves none active. */
    fun removeLicense(licenseKey: String) {
        Log.d(TAG, "Removing license: ${licenseKey.take(5)}***")
        saveAllDetails(getAllDetails() - licenseKey)
        // Removing a key that is not active leaves the active one as it is.
        if (getActiveLicenseKey() == licenseKey) sharedPreferences.edit().remove(ACTIVE_LICENSE_KEY).apply()
    }

    fun getAllLicenses(): List<String> = getAllDetails().keys.toList()

    fun getActiveLicenseKey(): String? = sharedPreferences.getString(ACTIVE_LICENSE_KEY, null)

    fun getLicenseKey(): String? = getActiveLicenseKey()

    /** "productName" (String), "expiryDate" (Long) and "apiCode" (String?) of a stored licence, or null. */
    fun getLicenseDetails(licenseKey: String): Map<String, Any?>? = getAllDetails()[licenseKey]?.let {
        mapOf("productName" to it.productName, "expiryDate" to it.expiryDate, "apiCode" to it.apiCode)
    }

    fun getProductName(): String = activeDetails()?.productName ?: "Unknown"

    fun getLicenseExpiryDate(): Long = activeDetails()?.expiryDate ?: 0L

    fun getApiCode(): String? = activeDetails()?.apiCode

    /** True only when an active licence validated by the server is stored and has not expired. */
    fun isLicenseValid(): Boolean {
        val details = activeDetails() ?: return false
        // For example, expiryDate 0 passes, while any positive time already in the past fails.
        val valid = details.expiryDate <= 0 || details.expiryDate > System.currentTimeMillis()
        Log.d(TAG, "Active license valid: $valid")
        return valid
    }

    /** Asks check_subscription.php for the stored user; the callback may come on any thread. */
    fun isSubscriptionActive(callback: (Boolean) -> Unit) {
        val userId = try {
            // Any failure reading the user ID is treated like having no user: the callback gets
            // false at once, on the calling thread.
            CredentialsManager(context).getUserId()
        } catch (e: Exception) {
            Log.e(TAG, "Error reading user ID: ${e.message}", e)
            null
        }
        if (userId == null) {
            callback(false)
            return
        }
        // enqueue returns immediately; the callback runs once Retrofit delivers the reply or the
        // failure.
        ApiService.create(context).checkSubscriptionStatus(userId).enqueue(object : Callback<SubscriptionStatusResponse> {
            override fun onResponse(call: Call<SubscriptionStatusResponse>, response: Response<SubscriptionStatusResponse>) {
                val body = response.body()
                // An HTTP error, an empty body or success false all count as inactive, not only
                // isActive false.
                val active = response.isSuccessful && body != null && body.success && body.isActive
                Log.d(TAG, "Subscription for user $userId active: $active")
                callback(active)
            }

            override fun onFailure(call: Call<SubscriptionStatusResponse>, t: Throwable) {
                Log.e(TAG, "Error checking subscription: ${t.message}", t)
                callback(false)
            }
        })
    }

    private fun activeDetails(): LicenseDetails? = getActiveLicenseKey()?.let { getAllDetails()[it] }

    private fun getAllDetails(): Map<String, LicenseDetails> {
        val json = sharedPreferences.getString(LICENSES_KEY, null)
        // No stored map yet means no licences.
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, LicenseDetails>>() {}.type
            // A stored "null" makes fromJson return null, so !! throws and the catch below returns
            // an empty map, just as it does for unparseable JSON; later saves then start from that
            // empty map.
            gson.fromJson<Map<String, LicenseDetails>>(json, type)!!
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing stored licenses: ${e.message}")
            emptyMap()
        }
    }

    private fun saveAllDetails(licenses: Map<String, LicenseDetails>) {
        // Writes the whole map each time; apply() saves in the background while reads already see
        // the new map.
        sharedPreferences.edit().putString(LICENSES_KEY, gson.toJson(licenses)).apply()
    }
}
