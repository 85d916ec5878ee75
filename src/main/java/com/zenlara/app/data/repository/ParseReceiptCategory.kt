/*
 * Serializable pair of a category id and its display name.
 */
package com.zenlara.app.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class ParseReceiptCategory(val id: String, val name: String)
