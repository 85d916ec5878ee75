package com.zenlara.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zenlara.app.BuildConfig
import com.zenlara.app.data.SupabaseClientProvider
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Versión publicada de la app: código obligatorio; nombre y notas son opcionales y quedan
 * en null si no vienen.
 */
@Serializable
private data class VersionPublicada(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String? = null,
    val notas: String? = null,
)

/** Aviso de que hay una versión publicada más nueva que esta; sin conexión no muestra nada. */
@Composable
fun VersionNueva(modifier: Modifier = Modifier) {
    var nueva by remember { mutableStateOf<VersionPublicada?>(null) }
    LaunchedEffect(Unit) {
        nueva = runCatching {
            SupabaseClientProvider.client.postgrest["moneylog_published_versions"]
                .select { order("version_code", Order.DESCENDING); limit(1) }
                .decodeList<VersionPublicada>().firstOrNull()
        }.getOrNull()?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }
    nueva?.let { v ->
        MoneyLogFormCard(modifier) {
            Text("Hay una versión nueva de la app" + (v.versionName?.let { " ($it)" } ?: "") + ".")
            v.notas?.let { Text(it) }
        }
    }
}
