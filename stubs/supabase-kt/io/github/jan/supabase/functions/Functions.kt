/*
 * Stand-in for the Functions plugin of supabase-kt 2.x (functions-kt), which no registry here
 * serves for 2.6.1. Only what the app calls: install(Functions), SupabaseClient.functions,
 * api, config.defaultRegion and invoke(function). Requests go to <supabase url>/functions/v1/<name>
 * with the user's token, like the real plugin.
 */
package io.github.jan.supabase.functions

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.SupabaseClientBuilder
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.gotrue.AuthenticatedSupabaseApi
import io.github.jan.supabase.gotrue.authenticatedSupabaseApi
import io.github.jan.supabase.logging.SupabaseLogger
import io.github.jan.supabase.plugins.MainConfig
import io.github.jan.supabase.plugins.MainPlugin
import io.github.jan.supabase.plugins.SupabasePluginProvider
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers

class Functions(override val config: Config, override val supabaseClient: SupabaseClient) : MainPlugin<Functions.Config> {

    override val apiVersion: Int get() = API_VERSION
    override val pluginKey: String get() = key

    @OptIn(SupabaseInternal::class)
    val api: AuthenticatedSupabaseApi = supabaseClient.authenticatedSupabaseApi(this)

    /** POST sin cuerpo a la función [function]. */
    @OptIn(SupabaseInternal::class)
    suspend fun invoke(function: String, headers: Headers = Headers.Empty): HttpResponse =
        EdgeFunction(function, headers, supabaseClient).invoke()

    override suspend fun parseErrorResponse(response: HttpResponse): RestException =
        UnknownRestException(response.bodyAsText(), response)

    override fun resolveUrl(path: String): String =
        (config.customUrl ?: "${supabaseClient.supabaseHttpUrl}/functions/v1") + "/" + path

    class Config : MainConfig() {
        var defaultRegion: FunctionRegion = FunctionRegion.ANY
    }

    companion object : SupabasePluginProvider<Config, Functions> {
        const val API_VERSION = 1
        override val key: String = "functions"
        override val logger: SupabaseLogger = SupabaseClient.createLogger("Supabase-Functions")
        override fun createConfig(init: Config.() -> Unit): Config = Config().apply(init)
        override fun setup(builder: SupabaseClientBuilder, config: Config) {}
        override fun create(supabaseClient: SupabaseClient, config: Config): Functions = Functions(config, supabaseClient)
    }
}

/** Región donde corre la función; la cabecera x-region lleva [value]. */
enum class FunctionRegion(val value: String) { ANY("any") }

/** The Functions plugin of this client. */
val SupabaseClient.functions: Functions get() = pluginManager.getPlugin(Functions)
