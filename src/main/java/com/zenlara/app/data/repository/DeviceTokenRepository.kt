/*
 * Sends one device token to the backend through a single Postgrest RPC call.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc

/**
 * Registers this device's token for the signed-in user through the
 * moneylog_claim_device_token RPC.
 */
class DeviceTokenRepository {

    private val postgrest = SupabaseClientProvider.client.postgrest

    suspend fun upsert(@Suppress("UNUSED_PARAMETER") userId: String, token: String) {
        // Wrapping the token in ClaimTokenParams sends it as the function's p_token argument.
        postgrest.rpc("moneylog_claim_device_token", ClaimTokenParams(token = token))
    }
}
