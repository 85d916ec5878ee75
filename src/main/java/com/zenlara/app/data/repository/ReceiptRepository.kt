package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.Receipt
import com.zenlara.app.data.model.ReceiptItem
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.functions.EdgeFunction
import io.github.jan.supabase.gotrue.authenticatedSupabaseApi
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.UUID
import kotlinx.serialization.json.Json

/** Facturas: lectura con la función parse-receipt, foto, recibo y sus líneas. */
class ReceiptRepository {

    private val client = SupabaseClientProvider.client
    private val json = Json { ignoreUnknownKeys = true }

    /** Lee la factura de la foto [imageBase64]; [categories] son pares (id, nombre). */
    @OptIn(SupabaseInternal::class)
    suspend fun parse(
        imageBase64: String,
        mediaType: String,
        categories: List<Pair<String, String>>,
        userName: String?,
    ): ParsedReceipt {
        val request = ParseReceiptRequest(
            imageBase64 = imageBase64,
            mediaType = mediaType,
            categories = categories.map { (id, name) -> ParseReceiptCategory(id, name) },
            userName = userName,
        )
        val response = EdgeFunction("parse-receipt", Headers.Empty, client)
            .invoke(request) { contentType(ContentType.Application.Json) }
        return json.decodeFromString(ParsedReceipt.serializer(), response.bodyAsText())
    }

    /** Sube la foto al bucket `receipts` de Storage y devuelve su ruta. */
    @OptIn(SupabaseInternal::class)
    suspend fun uploadPhoto(userId: String, bytes: ByteArray): String {
        val path = "$userId/${UUID.randomUUID()}.jpg"
        val storage = client.authenticatedSupabaseApi(
            resolveUrl = { "${client.supabaseHttpUrl}/storage/v1/$it" },
            parseErrorResponse = null,
        )
        storage.request("object/receipts/$path") {
            method = HttpMethod.Post
            contentType(ContentType.Image.JPEG)
            setBody(bytes)
        }
        return path
    }

    /** Guarda el recibo y lo devuelve con su id. */
    suspend fun createReceipt(receipt: Receipt): Receipt =
        client.postgrest.from("moneylog_receipts")
            .insert(receipt) { select() }
            .decodeSingle<Receipt>()

    suspend fun createItems(items: List<ReceiptItem>) {
        if (items.isEmpty()) return
        client.postgrest.from("moneylog_receipt_items").insert(items)
    }

    /** Borra el recibo; sus líneas se borran con él. */
    suspend fun deleteReceipt(id: String) {
        client.postgrest.from("moneylog_receipts").delete { filter { eq("id", id) } }
    }
}
