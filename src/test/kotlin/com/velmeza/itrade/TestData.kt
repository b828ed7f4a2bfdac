package com.velmeza.itrade

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import org.robolectric.Shadows.shadowOf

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

/** Runs the main looper until [what] gives a value: the stand-in server's replies come on OkHttp's threads. */
fun <T> await(timeoutMs: Int = 5_000, what: () -> T?): T {
    repeat(timeoutMs / 50) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("not reached in time")
}

fun waitUntil(timeoutMs: Int = 5_000, done: () -> Boolean) = await(timeoutMs) { done().takeIf { it } }
