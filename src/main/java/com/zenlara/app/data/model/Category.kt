/*
 * Represents one category record for kotlinx.serialization, mapping snake_case keys to Kotlin
 * properties through SerialName, with defaults so that absent optional keys still decode.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because id defaults to null, a Category can be built without one. Properties without SerialName,
 * such as name and deducible, use their own names as keys. categoryType falls back to "importante"
 * when its key is absent.
 */
@Serializable
data class Category(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("is_default") val isDefault: Boolean = false,
    @SerialName("budget_limit") val budgetLimit: Double? = null,
    @SerialName("budget_period") val budgetPeriod: String? = null,
    @SerialName("average_window_months") val averageWindowMonths: Int? = null,
    @SerialName("default_account_id") val defaultAccountId: String? = null,
    @SerialName("parent_category_id") val parentCategoryId: String? = null,
    @SerialName("category_type") val categoryType: String = "importante",
    @SerialName("is_fuel") val isFuel: Boolean = false,
    @SerialName("is_business") val isBusiness: Boolean = false,
    val deducible: Boolean = false,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("business_role") val businessRole: String? = null,
)
