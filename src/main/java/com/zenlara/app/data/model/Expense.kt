/*
 * One row of moneylog_expenses, the ledger of every movement. The amount is always positive and
 * `type` ("expense" or "income") gives its direction.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * userId, amount, type and occurredAt have no default, so decoding fails without them, while a
 * missing optional field takes its default. id stays null until the server assigns one.
 * FlujoDelMes counts only type "income" as money coming in and anything else as going out; it
 * reads occurredAt through Timestamps.parse. ContextoDeFlujo assigns a row to a context by its
 * accountId and categoryId, and a null in either sends it to PERSONAL or leaves it out of EMPRESA.
 */
@Serializable
data class Expense(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    val amount: Double,
    val type: String,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("account_id") val accountId: String? = null,
    val description: String? = null,
    val source: String? = null,
    val tags: List<String> = emptyList(),
    val merchant: String? = null,
    @SerialName("matched_sources") val matchedSources: List<String> = emptyList(),
    @SerialName("raw_notification_text") val rawNotificationText: String? = null,
    @SerialName("occurred_at") val occurredAt: String,
    @SerialName("recurring_expense_id") val recurringExpenseId: String? = null,
    @SerialName("price_per_liter") val pricePerLiter: Double? = null,
    val quantity: Double? = null,
    @SerialName("seed_id") val seedId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("is_duplicate") val isDuplicate: Boolean = false,
    @SerialName("needs_review") val needsReview: Boolean = false,
    val title: String? = null,
    @SerialName("title_source") val titleSource: String? = null,
    @SerialName("source_message_ids") val sourceMessageIds: List<String> = emptyList(),
    @SerialName("cubre_pagos") val cubrePagos: Int? = null,
    @SerialName("covered_nominas") val coveredNominas: Double? = null,
)
