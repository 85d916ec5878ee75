/*
 * Wraps the shared Supabase client's Auth plugin for email-and-password sign-up, sign-in, reset
 * and password change, and for reading the signed-in user's id. Each suspend call forwards
 * straight to Auth and keeps no state of its own.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AuthRepository {
    private val auth: Auth = SupabaseClientProvider.client.auth

    suspend fun signUp(email: String, password: String, username: String) {
        // Metadatos del usuario enviados con el registro.
        auth.signUpWith(Email, redirectUrl = "moneylog://login-callback") {
            this.email = email
            this.password = password
            data = buildJsonObject {
                put("username", JsonPrimitive(username))
                // The legal version is sent as the fixed number 1 for every sign-up.
                put("legal_version", JsonPrimitive(1))
            }
        }
    }

    suspend fun signIn(email: String, password: String) {
        auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    suspend fun sendPasswordReset(email: String) {
        // Reset emails use the same deep-link redirect as sign-up.
        auth.resetPasswordForEmail(email, redirectUrl = "moneylog://login-callback")
    }

    suspend fun updatePassword(newPassword: String) {
        auth.updateUser { password = newPassword }
    }

    /**
     * Yields null when no user is signed in.
     */
    fun currentUserId(): String? = auth.currentUserOrNull()?.id
}
