package com.zenlara.app

import android.util.Log
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.logging.LogSafe
import io.github.jan.supabase.gotrue.auth

/**
 * Refresca la sesión al volver a primer plano, solo si hay un refresh token.
 */
internal suspend fun RefreshSessionOnResume() {
    // Any exception, including coroutine cancellation, is caught and only logged; the caller never
    // sees a failure.
    try {
        val authClient = SupabaseClientProvider.client.auth
        val session = authClient.currentSessionOrNull()
        // A null session or a blank refresh token skips the refresh, so signed-out users make no
        // call.
        if (!session?.refreshToken.isNullOrBlank()) {
            authClient.refreshCurrentSession()
        }
    } catch (e: Exception) {
        // Best-effort: el error solo se registra.
        Log.e("MoneyLog", "No se pudo refrescar la sesión al reanudar", LogSafe.of(e))
    }
}
