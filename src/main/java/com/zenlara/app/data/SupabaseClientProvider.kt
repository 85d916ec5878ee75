package com.zenlara.app.data

import com.zenlara.app.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.ktor.client.engine.okhttp.OkHttp

/** El único cliente de Supabase de la app; la URL y la clave vienen de BuildConfig. */
object SupabaseClientProvider {
    val client: SupabaseClient by lazy {
        createSupabaseClient(
            supabaseUrl = BuildConfig.SUPABASE_URL,
            supabaseKey = BuildConfig.SUPABASE_ANON_KEY,
        ) {
            httpEngine = OkHttp.create()
            install(Auth) {
                // Los enlaces de los correos vuelven como moneylog://login-callback#...
                scheme = "moneylog"
                host = "login-callback"
            }
            install(Postgrest)
            install(Realtime)
            install(Functions)
        }
    }
}
