/*
 * Holds compile-time constants for the backend base URL and two boolean switches.
 */
package com.velmeza.itrade.utils

object AppConfig {
    const val API_BASE_URL = "https://app-backend.example/api/"
    const val DEBUG = true
    const val ALLOW_LOCAL_VALIDATION = true
}
