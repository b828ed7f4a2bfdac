/*
 * Models a result as Success carrying data or Error with message and code.
 */
package com.velmeza.itrade.api

// API response wrapper
sealed class ApiResponse {
    data class Success<T>(val data: T) : ApiResponse()
    data class Error(val message: String, val code: Int? = null) : ApiResponse()
}
