/*
 * Stores trading-account credential records in encrypted shared preferences, one group of keys per
 * record under a random UUID, plus a single integer user ID. A lazily built AES-256-GCM master key
 * backs the encrypted preferences, and both are created on first use, so any storage call can
 * throw if key creation fails. A comma-joined index key lists the live record IDs. Save and delete
 * change a record's fields and the index in one edit, while reads walk the index. Validation
 * checks field formats, and the connection test runs that validation on a background thread and
 * reports through a callback.
 */
package com.velmeza.itrade.utils

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import java.util.UUID

class CredentialsManager(private val context: Context) {
    private val TAG = "CredentialsManager"
    private val PREF_NAME = "encrypted_credentials"
    /**
     * Every MT4 record is stored with this URL in place of the caller's server, and MT4 validation
     * requires the server to equal it.
     */
    private val MT4_DEFAULT_URL = "https://metatraderweb.app/trade"

    /**
     * Stored with putInt apart from the record index, so deleteCredentials never touches it; only
     * clearCredentials removes it.
     */
    private val KEY_USER_ID = "user_id"

    /**
     * Built on first access of the preferences below; a failure is logged and rethrown, so the
     * lazy value stays uninitialized and the next access tries again.
     */
    private val masterKey: MasterKey by lazy {
        try {
            MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyGenParameterSpec(
                    KeyGenParameterSpec.Builder(
                        MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build()
                )
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "Error creating master key: ${e.message}", e)
            throw e
        }
    }

    /**
     * Key names use AES-256-SIV, which is deterministic, so the same plain key name always maps to
     * the same stored name and lookups by name work; values use AES-256-GCM.
     */
    private val encryptedSharedPreferences: SharedPreferences by lazy {
        try {
            EncryptedSharedPreferences.create(
                context,
                PREF_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error creating encrypted shared preferences: ${e.message}", e)
            throw e
        }
    }

    /**
     * Returns the new record's ID. Username and server name default to empty strings and are
     * stored as given, and any storage error is logged and rethrown to the caller.
     */
    fun saveCredentials(platformType: String, server: String, accountId: String, password: String, username: String = "", serverName: String = ""): String {
        try {
            val credentialId = UUID.randomUUID().toString()
            // For example, saveCredentials("MT4", "x", ...) stores the default MT4 URL, while any
            // other platform keeps the given server unchanged.
            val validServer = if (platformType == "MT4") MT4_DEFAULT_URL else server

            with(encryptedSharedPreferences.edit()) {
                putString("credential_${credentialId}_platform_type", platformType)
                putString("credential_${credentialId}_server", validServer)
                putString("credential_${credentialId}_account_id", accountId)
                putString("credential_${credentialId}_username", username)
                putString("credential_${credentialId}_password", password)
                putString("credential_${credentialId}_server_name", serverName)
                putLong("credential_${credentialId}_saved_at", System.currentTimeMillis())
                // Reads the index as currently stored and writes it back with the new ID in the
                // same edit as the fields, so the record and its index entry are applied together.
                val credentialIds = getCredentialIds().toMutableSet().apply { add(credentialId) }
                putString(KEY_CREDENTIAL_IDS, credentialIds.joinToString(","))
                // apply() persists asynchronously, but the in-memory preferences change at once,
                // so a following getAllCredentials already includes this record.
                apply()
            }
            Log.d(TAG, "Credentials saved: credentialId=$credentialId, platform=$platformType, " +
                    "accountId=$accountId, server=$validServer, serverName=$serverName")
            return credentialId
        } catch (e: Exception) {
            Log.e(TAG, "Error saving credentials: ${e.message}", e)
            throw e
        }
    }

    /**
     * Holds the comma-joined list of live record IDs; UUID strings contain no commas, so splitting
     * recovers each ID intact.
     */
    private val KEY_CREDENTIAL_IDS = "credential_ids"
    private fun getCredentialIds(): Set<String> {
        // A missing or blank value yields an empty set instead of a set holding one empty string,
        // which splitting "" would produce.
        val credentialIds = encryptedSharedPreferences.getString(KEY_CREDENTIAL_IDS, "")?.takeIf { it.isNotBlank() }?.split(",")?.toSet() ?: emptySet()
        Log.d(TAG, "Retrieved credential IDs: $credentialIds")
        return credentialIds
    }


    /**
     * Errors are logged and swallowed here, unlike saveCredentials, which rethrows them.
     */
    fun saveUserId(userId: Int) {
        try {
            with(encryptedSharedPreferences.edit()) {
                putInt(KEY_USER_ID, userId)
                apply()
                Log.d(TAG, "User ID saved successfully: $userId")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error saving user ID: ${e.message}", e)
        }
    }
    fun getUserId(): Int? {
        // -1 marks absence, so a stored user ID of -1 reads back as null.
        val userId = encryptedSharedPreferences.getInt(KEY_USER_ID, -1)
        if (userId == -1) {
            Log.w(TAG, "No user ID found")
            return null
        }
        Log.d(TAG, "Retrieved user ID: $userId")
        return userId
    }

    /**
     * Builds one record per indexed ID, filling missing fields with defaults (platform "MT5",
     * empty strings, time 0), and sorts newest first by savedAt; a record whose read throws is
     * dropped rather than failing the list.
     */
    fun getAllCredentials(): List<TradingCredentials> {
        val credentialIds = getCredentialIds()
        val credentials = credentialIds.mapNotNull { id ->
            try {
                TradingCredentials(
                    credentialId = id,
                    platformType = encryptedSharedPreferences.getString("credential_${id}_platform_type", "MT5") ?: "MT5",
                    server = encryptedSharedPreferences.getString("credential_${id}_server", "") ?: "",
                    accountId = encryptedSharedPreferences.getString("credential_${id}_account_id", "") ?: "",
                    username = encryptedSharedPreferences.getString("credential_${id}_username", "") ?: "",
                    password = encryptedSharedPreferences.getString("credential_${id}_password", "") ?: "",
                    serverName = encryptedSharedPreferences.getString("credential_${id}_server_name", "") ?: "",
                    savedAt = encryptedSharedPreferences.getLong("credential_${id}_saved_at", 0)
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error retrieving credentials for ID $id: ${e.message}", e)
                null
            }
        }.sortedByDescending { it.savedAt }
        Log.d(TAG, "Retrieved ${credentials.size} credentials")
        return credentials
    }

    /**
     * Matches the stored platform string exactly and case-sensitively, after reading every record.
     */
    fun getCredentialsByPlatform(platformType: String): List<TradingCredentials> {
        val credentials = getAllCredentials().filter { it.platformType == platformType }
        Log.d(TAG, "Retrieved ${credentials.size} $platformType credentials")
        return credentials
    }

    /**
     * With an ID whose platform key exists, returns that record. A null ID, an unknown ID or a
     * read error falls through to the newest stored record, or null when none exist.
     */
    fun getCredentials(credentialId: String? = null): TradingCredentials? {
        credentialId?.let { id ->
            try {
                val platformType = encryptedSharedPreferences.getString("credential_${id}_platform_type", null)
                // The platform key serves as the existence test; an ID lacking it is treated as
                // unknown even if its other fields remain.
                if (platformType != null) {
                    val credentials = TradingCredentials(
                        credentialId = id,
                        platformType = platformType,
                        server = encryptedSharedPreferences.getString("credential_${id}_server", "") ?: "",
                        accountId = encryptedSharedPreferences.getString("credential_${id}_account_id", "") ?: "",
                        username = encryptedSharedPreferences.getString("credential_${id}_username", "") ?: "",
                        password = encryptedSharedPreferences.getString("credential_${id}_password", "") ?: "",
                        serverName = encryptedSharedPreferences.getString("credential_${id}_server_name", "") ?: "",
                        savedAt = encryptedSharedPreferences.getLong("credential_${id}_saved_at", 0)
                    )
                    Log.d(TAG, "Retrieved credentials for ID $id: platform=${credentials.platformType}, accountId=${credentials.accountId}")
                    return credentials
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error retrieving credentials for ID $id: ${e.message}", e)
            }
        }
        val mostRecent = getAllCredentials().firstOrNull()
        if (mostRecent != null) {
            Log.d(TAG, "No specific credentialId provided, returning most recent: ${mostRecent.credentialId}")
        } else {
            Log.d(TAG, "No credentials found")
        }
        return mostRecent
    }

    /**
     * Only the six listed field names are written. saved_at is not among them, so an update keeps
     * the record's position in the newest-first order. The ID is not checked against the index, so
     * keys written for an unindexed ID never appear in getAllCredentials.
     */
    fun updateCredentialField(credentialId: String, field: String, value: String) {
        try {
            val validFields = listOf("platform_type", "server", "account_id", "username", "password", "server_name")
            if (field !in validFields) {
                Log.w(TAG, "Invalid field for update: $field")
                return
            }
            with(encryptedSharedPreferences.edit()) {
                putString("credential_${credentialId}_$field", value)
                apply()
            }
            Log.d(TAG, "Updated credential field for ID $credentialId: $field")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating credential field for ID $credentialId: ${e.message}", e)
        }
    }

    /**
     * Removes the seven field keys and the index entry in one edit; an unknown ID leaves the index
     * unchanged.
     */
    fun deleteCredentials(credentialId: String) {
        try {
            with(encryptedSharedPreferences.edit()) {
                remove("credential_${credentialId}_platform_type")
                remove("credential_${credentialId}_server")
                remove("credential_${credentialId}_account_id")
                remove("credential_${credentialId}_username")
                remove("credential_${credentialId}_password")
                remove("credential_${credentialId}_server_name")
                remove("credential_${credentialId}_saved_at")
                // When the last ID is removed, joinToString gives "", which getCredentialIds reads
                // back as an empty set.
                val credentialIds = getCredentialIds().toMutableSet().apply { remove(credentialId) }
                putString(KEY_CREDENTIAL_IDS, credentialIds.joinToString(","))
                apply()
            }
            Log.d(TAG, "Deleted credentials for ID $credentialId")
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting credentials for ID $credentialId: ${e.message}", e)
        }
    }

    /**
     * Looks only at the index, not at whether any record fields exist.
     */
    fun hasCredentials(): Boolean {
        val hasCreds = getCredentialIds().isNotEmpty()
        Log.d(TAG, "Has credentials: $hasCreds")
        return hasCreds
    }

    /**
     * Unlike deleteCredentials, this also drops the user ID, so getUserId returns null afterwards.
     */
    fun clearCredentials() {
        try {
            with(encryptedSharedPreferences.edit()) {
                clear() // Clears all credentials and user ID
                apply()
            }
            Log.d(TAG, "All credentials and user ID cleared successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing credentials: ${e.message}", e)
        }
    }

    fun validateCredentials(
        platformType: String,
        server: String,
        accountId: String,
        password: String,
        serverName: String = ""
    ): Boolean {
        // Blank inputs are rejected before any format check, for every platform.
        if (accountId.isBlank() || password.isBlank()) {
            Log.w(TAG, "Validation failed: Empty accountId or password")
            return false
        }

        // matches() tests the whole string, so the account ID must be 5 to 10 digits and nothing
        // else; "12345" passes, while "1234" and "12345a" fail.
        val accountIdRegex = "\\d{5,10}".toRegex()
        val isValidAccountId = accountIdRegex.matches(accountId)

        // Needs at least 8 characters with at least one digit and one letter; "abcdefg1" passes
        // and "abcdefgh" fails.
        val isValidPassword = password.length >= 8 &&
                password.any { it.isDigit() } &&
                password.any { it.isLetter() }

        // MT4 checks the server name (3 or more characters) and requires the default MT4 URL,
        // which saveCredentials always stores. Other platforms need an http or https server of at
        // least 5 characters that contains a dot.
        val isValidServer = when (platformType) {
            "MT4" -> !serverName.isBlank() && serverName.length >= 3 && server == MT4_DEFAULT_URL
            else -> !server.isBlank() && server.contains(".") && server.length >= 5 &&
                    (server.startsWith("http://") || server.startsWith("https://"))
        }

        val isValid = isValidServer && isValidAccountId && isValidPassword
        Log.d(TAG, "Credential validation: platform=$platformType, server=$isValidServer, " +
                "accountId=$isValidAccountId, password=$isValidPassword, serverName=$serverName -> $isValid")
        return isValid
    }

    /**
     * Runs on a new thread, so the callback is invoked off the calling thread, and a caller that
     * updates views must post back to the main thread itself.
     */
    fun testConnection(
        credentials: TradingCredentials,
        callback: (Boolean, String) -> Unit
    ) {
        Log.d(TAG, "Testing connection to: ${credentials.server} with account: ${credentials.accountId}, serverName: ${credentials.serverName}")
        Thread {
            Thread.sleep(1500) // Simulate network call
            // Success is decided only by validateCredentials after the delay; no request is made
            // to the server.
            val isSuccess = validateCredentials(
                credentials.platformType,
                credentials.server,
                credentials.accountId,
                credentials.password,
                credentials.serverName
            )
            // The failure text names the server name for MT4 and the server URL otherwise,
            // matching the field each platform's validation checks.
            callback(
                isSuccess,
                if (isSuccess) "Connection successful"
                else "Failed to connect. Please check your ${if (credentials.platformType == "MT4") "server name, login ID, and password" else "server URL, login ID, and password"}."
            )
        }.start()
    }

    /**
     * Each character is drawn independently from a fixed 76-character set using SecureRandom; a
     * length of zero or less gives an empty string, because 1..length is then empty.
     */
    fun generateSecurePassword(length: Int = 12): String {
        val characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#\$%^&*()-_=+"
        val random = SecureRandom()
        return (1..length).map {
            characters[random.nextInt(characters.length)]
        }.joinToString("").also {
            Log.d(TAG, "Generated secure password of length ${it.length}")
        }
    }
}
