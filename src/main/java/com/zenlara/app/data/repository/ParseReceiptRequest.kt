/*
 * Defines the JSON body for parsing a receipt image, sending base64 image data, its media type,
 * categories and an optional user name.
 */
package com.zenlara.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps fields to snake_case JSON keys; userName defaults to null, so callers may omit
 * it.
 */
@Serializable
data class ParseReceiptRequest(
    @SerialName("image_base64") val imageBase64: String,
    @SerialName("media_type") val mediaType: String,
    val categories: List<ParseReceiptCategory>,
    @SerialName("user_name") val userName: String? = null
)
