/*
 * Reads and writes rows of the moneylog_profiles table through the shared Supabase Postgrest
 * client, always matching on user_id. ensureUsername and upsertUsername first call get, then
 * choose between insert and update, so each makes two requests. The legal acceptance update stamps
 * the current instant as formatted by Timestamps.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Profile
import com.zenlara.app.profile.UsernameGenerator
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant

class ProfileRepository {
    private val postgrest = SupabaseClientProvider.client.postgrest

    /**
     * Yields the first decoded row, or null when nothing matches; if several rows share the
     * user_id, the rest are ignored.
     */
    suspend fun get(userId: String): Profile? =
        postgrest.from("moneylog_profiles").select {
            filter { eq("user_id", userId) }
        }.decodeList<Profile>().firstOrNull()

    suspend fun insertUsername(userId: String, username: String) {
        postgrest.from("moneylog_profiles").insert(
            Profile(userId = userId, username = username),
        )
    }

    suspend fun update(userId: String, username: String) {
        postgrest.from("moneylog_profiles").update({
            set("username", username)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    /**
     * Crea el perfil con username si aún no existe. Usa el username elegido (recortado);
     * si falta o queda en blanco, lo genera a partir del email.
     */
    suspend fun ensureUsername(userId: String, emailFallback: String, chosenUsername: String? = null) {
        if (get(userId) != null) return
        // For example, " ana " becomes "ana", while null or "   " falls back to the email-derived
        // name.
        val username = chosenUsername?.trim()?.ifBlank { null } ?: UsernameGenerator.fromEmail(emailFallback)
        insertUsername(userId, username)
    }

    /**
     * Registra la aceptación de los documentos legales: guarda la versión indicada
     * y la fecha de aceptación.
     */
    suspend fun aceptarDocumentos(userId: String, version: Int) {
        // Only the two legal columns change; if no row matches, nothing is written.
        postgrest.from("moneylog_profiles").update({
            set("legal_version", version)
            set("legal_accepted_at", Timestamps.format(Instant.now()))
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun upsertUsername(userId: String, username: String) {
        if (get(userId) == null) insertUsername(userId, username) else update(userId, username)
    }

    suspend fun getUsernames(userIds: List<String>): Map<String, String> {
        // Returns early without querying.
        if (userIds.isEmpty()) return emptyMap()
        // Ids without a profile are absent from the map; duplicate user_ids keep the last row's
        // username.
        return postgrest.from("moneylog_profiles").select {
            filter { isIn("user_id", userIds) }
        }.decodeList<Profile>().associate { it.userId to it.username }
    }
}
