package io.github.jan.supabase.functions

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.network.SupabaseHttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

/**
 * Manages interactions with Supabase Functions.
 */
@OptIn(SupabaseInternal::class)
class EdgeFunction @SupabaseInternal constructor(
    @PublishedApi
    internal val functionName: String,
    @PublishedApi
    internal val headers: Headers,
    @PublishedApi
    internal val supabaseClient: SupabaseClient
) {

    /**
     * Invokes a function edge function using the HTTP POST method.
     * @param body The body to send
     * @param requestOverride Additional configuration for the request
     * @return The [HttpResponse] of the function
     */
    @OptIn(ExperimentalStdlibApi::class)
    suspend inline fun <reified T> invoke(body: T, noinline requestOverride: (HttpRequestBuilder.() -> Unit) = {}) = with(supabaseClient.functions) {
        (api as SupabaseHttpClient).request(functionName) {
            method = HttpMethod.Post
            headers.appendAll(this@EdgeFunction.headers)

            // This runs after the method and headers, so it can change them. The body set below
            // overwrites any body it sets.
            requestOverride()

            when (body) {
                is OutgoingContent -> {
                    this.body = body
                    // OutgoingContent is already encoded, so it is sent as is and no type is
                    // recorded for serialization.
                    bodyType = null
                }
                null -> {
                    this.body = NullBody
                    bodyType = typeInfo<T>()
                }
                else -> {
                    this.body = body
                    bodyType = typeInfo<T>()
                }
            }

            // header appends, so an x-region also set by the override is sent twice rather than
            // replaced.
            header("x-region", config.defaultRegion.value)
        }
    }

    /**
     * Invokes a function edge function using the HTTP POST method.
     * @param requestOverride Additional configuration for the request
     * @return The [HttpResponse] of the function
     */
    suspend inline fun invoke(noinline requestOverride: (HttpRequestBuilder.() -> Unit) = {}) = with(supabaseClient.functions) {
        (api as SupabaseHttpClient).request(functionName) {
            method = HttpMethod.Post
            headers.appendAll(this@EdgeFunction.headers)

            // Nothing sets a body here, so a body set by the override is kept.
            requestOverride()

            header("x-region", config.defaultRegion.value)
        }
    }

}
