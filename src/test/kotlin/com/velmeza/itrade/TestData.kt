package com.velmeza.itrade

import android.content.Context
import com.google.gson.Gson

/**
 * Writes a licence the way LicenseValidator keeps one after the server confirmed it (the stand-in server
 * refuses every key, so tests begin behind the licence check with data they write themselves).
 */
fun storeValidatedLicense(context: Context, key: String, productName: String, expiryDate: Long = 0L, apiCode: String? = null) {
    val prefs = context.getSharedPreferences("license_preferences", Context.MODE_PRIVATE)
    val licenses = Gson().fromJson(prefs.getString("licenses", "{}"), Map::class.java).toMutableMap()
    licenses[key] = mapOf("productName" to productName, "expiryDate" to expiryDate, "apiCode" to apiCode)
    prefs.edit().putString("licenses", Gson().toJson(licenses)).putString("active_license_key", key).commit()
}
