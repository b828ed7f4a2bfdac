/*
 * Carries one license's key, product, expiry and active state for display.
 */
package com.velmeza.itrade

data class LicenseInfo(
    val licenseKey: String,
    val productName: String,
    val expiryDate: Long,
    val isActive: Boolean
)
