package com.zenlara.app.ui.components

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
