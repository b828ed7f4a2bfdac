/*
 * Collects a name, email, password and optional mentor ID from the registration form, checks them
 * locally, then sends them to the server with Retrofit's asynchronous enqueue. onCreate has to run
 * first, since it builds the view binding, ApiService and CredentialsManager that registerUser
 * reads, and it wires the button click that starts each attempt. While a request is pending, the
 * button is disabled and the progress bar is shown; both callbacks undo this. A successful
 * response that carries a user ID stores the ID and moves on to SubscriptionActivity, while every
 * other outcome keeps the form open and shows a message.
 */
package com.velmeza.itrade

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.velmeza.itrade.api.ApiService
import com.velmeza.itrade.api.RegisterRequest
import com.velmeza.itrade.api.RegisterResponse
import com.velmeza.itrade.databinding.ActivityRegisterBinding
import com.velmeza.itrade.utils.CredentialsManager

import java.util.concurrent.Executors

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRegisterBinding
    private lateinit var apiService: ApiService
    private lateinit var credentialsManager: CredentialsManager
    private val executor = Executors.newSingleThreadExecutor()
    private val apiKey = "new_api_key_12345"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        apiService = ApiService.create(this, true)
        credentialsManager = CredentialsManager(this)

        // The progress bar stays hidden until a request is actually sent.
        binding.progressBar.visibility = View.GONE
        binding.registerButton.setOnClickListener { registerUser() }
    }

    private fun registerUser() {
        // All fields are trimmed, so a name made only of spaces counts as empty and spaces around
        // the password are not sent.
        val name = binding.nameInput.text.toString().trim()
        val email = binding.emailInput.text.toString().trim()
        val password = binding.passwordInput.text.toString().trim()
        val mentorId = binding.mentorIdInput.text.toString().trim()

        // Checks run in the order name, email, password and stop at the first failure, so one
        // click marks at most one field; the mentor ID is never checked.
        if (name.isEmpty()) {
            binding.nameInput.error = "Name is required"
            return
        }
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            binding.emailInput.error = "Valid email is required"
            return
        }
        // Length is measured after trimming, so " pass123 " becomes "pass123" (7 characters) and
        // is rejected.
        if (password.length < 8) {
            binding.passwordInput.error = "Password must be at least 8 characters"
            return
        }

        // Disabling the button prevents a second submission while the first request is still
        // pending.
        binding.registerButton.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE

        // A blank mentor ID is sent as null rather than as an empty string.
        val request = RegisterRequest(
            name,
            email,
            password,
            if (mentorId.isEmpty()) null else mentorId,
            apiKey
        )

        // The request holds the password and API key, so only the email is logged
        Log.d("RegisterRequest", "Sending request for: $email")
        // Retrofit on Android delivers these callbacks on the main thread, so they can update
        // views directly.
        apiService.registerUser(request).enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                // The UI is reset before any branching, so every outcome of the response
                // re-enables the form.
                binding.progressBar.visibility = View.GONE
                binding.registerButton.isEnabled = true

                Log.d("RegisterResponse", "HTTP Code: ${response.code()}")
                Log.d("RegisterResponse", "Raw Response: ${response.raw()}")
                val responseBody = response.body()
                Log.d("RegisterResponse", "Parsed Body: $responseBody")

                // Success needs three things: an HTTP 2xx code, a parsed body and that body's
                // success flag. A 200 whose flag is false goes to the error branch.
                if (response.isSuccessful && responseBody != null && responseBody.success) {
                    val userId = responseBody.userId
                    if (userId != null) { // Unwrap userId safely
                        credentialsManager.saveUserId(userId)
                        val intent = Intent(this@RegisterActivity, SubscriptionActivity::class.java).apply {
                            putExtra("userId", userId)
                        }
                        startActivity(intent)
                        // Finishing removes registration from the back stack, so Back from the
                        // subscription screen does not return here.
                        finish()
                    } else {
                        Log.e("RegisterError", "User ID is null despite success")
                        Toast.makeText(this@RegisterActivity, "Registration succeeded but user ID is missing", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // The first match wins. A 409 always gives the fixed duplicate-email text,
                    // even when the body has its own error. For example, a 400 with no parsed body
                    // but error-body text shows that raw text.
                    val errorMessage = when {
                        response.code() == 409 -> "This email is already registered. Please use a different email."
                        responseBody?.error != null -> responseBody.error
                        // Reading string() consumes the error body stream, so it can be read only
                        // once here.
                        response.errorBody() != null -> response.errorBody()!!.string()
                        else -> "Registration failed"
                    }
                    Log.e("RegisterError", "Error: $errorMessage, Code: ${response.code()}")
                    Toast.makeText(this@RegisterActivity, errorMessage, Toast.LENGTH_LONG).show()
                    // Only a 409 marks the email field and moves focus to it so it can be
                    // corrected.
                    if (response.code() == 409) {
                        binding.emailInput.error = "Email already registered"
                        binding.emailInput.requestFocus()
                    }
                }
            }

            // This runs when no HTTP response was obtained at all. Nothing is retried; the user
            // has to tap again.
            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                binding.progressBar.visibility = View.GONE
                binding.registerButton.isEnabled = true
                Log.e("RegisterError", "Network failure: ${t.message}", t)
                Toast.makeText(this@RegisterActivity, "Network error: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down the single-thread executor created with the activity.
        executor.shutdown()
    }
}
